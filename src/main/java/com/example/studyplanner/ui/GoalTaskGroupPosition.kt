package com.example.studyplanner.ui

/**
 * Private, so usable only within this file.
 */
internal enum class GoalTaskGroupPosition {
    Top,
    Middle,
    Bottom
}
