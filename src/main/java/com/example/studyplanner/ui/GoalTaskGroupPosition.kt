package com.example.studyplanner.ui

/**
 * Private, so usable only within this file.
 */
private enum class GoalTaskGroupPosition {
    Top,
    Middle,
    Bottom
}
