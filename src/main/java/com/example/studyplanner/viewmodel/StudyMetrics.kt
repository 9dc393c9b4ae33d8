/*
 * Holds weekly study counts, a streak length and per-day and per-goal minute lists as one value.
 */
package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.DateMinutes
import com.example.studyplanner.data.model.GoalMinutes

/**
 * Every field defaults to zero or an empty list, so StudyMetrics() is a valid empty state.
 */
data class StudyMetrics(
    val weeklyMinutes: Int = 0,
    val completedThisWeek: Int = 0,
    val scheduledThisWeek: Int = 0,
    val postponedThisWeek: Int = 0,
    val estimatedThisWeek: Int = 0,
    val currentStreakDays: Int = 0,
    val dailyMinutes: List<DateMinutes> = emptyList(),
    val goalMinutes: List<GoalMinutes> = emptyList()
)
