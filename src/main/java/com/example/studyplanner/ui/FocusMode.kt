/*
 * Focus modes Pomodoro and Unlimited, each carrying its display label.
 */
package com.example.studyplanner.ui

enum class FocusMode(val label: String) {
    Pomodoro("番茄钟"),
    Unlimited("不限时")
}
