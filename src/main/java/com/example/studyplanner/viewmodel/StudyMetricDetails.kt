/*
 * Groups per-day minutes, per-goal minutes and an estimated minute total into one module-internal
 * value.
 */
package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.DateMinutes
import com.example.studyplanner.data.model.GoalMinutes

internal data class StudyMetricDetails(
    val dailyMinutes: List<DateMinutes>,
    val goalMinutes: List<GoalMinutes>,
    val estimatedMinutes: Int
)
