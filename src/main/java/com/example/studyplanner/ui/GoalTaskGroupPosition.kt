package com.example.studyplanner.ui

/**
 * Where a task card sits among its goal's expanded tasks.
 */
internal enum class GoalTaskGroupPosition {
    Top,
    Middle,
    Bottom
}
