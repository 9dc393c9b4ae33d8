/*
 * Selects whether the focus timer counts down to zero or only counts up.
 */
package com.example.studyplanner

enum class FocusTimerMode {
    Pomodoro,
    Unlimited
}
