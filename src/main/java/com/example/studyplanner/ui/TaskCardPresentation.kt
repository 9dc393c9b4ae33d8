/*
 * Selects the layout a task card renders: the ordinary card or the variant nested under a goal.
 */
package com.example.studyplanner.ui

internal enum class TaskCardPresentation {
    Standard,
    GoalChild,
}
