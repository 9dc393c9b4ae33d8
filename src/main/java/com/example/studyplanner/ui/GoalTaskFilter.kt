/*
 * Task filters Unfinished and All, each carrying its display label.
 */
package com.example.studyplanner.ui

enum class GoalTaskFilter(val label: String) {
    Unfinished("未完成"),
    All("全部")
}
