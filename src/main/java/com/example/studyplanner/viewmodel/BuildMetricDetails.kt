/*
 * Bundles the per-day minutes, goal minutes and estimate into one StudyMetricDetails without
 * changing them.
 */
package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.DateMinutes
import com.example.studyplanner.data.model.GoalMinutes

internal fun buildMetricDetails(
    daily: List<DateMinutes>,
    goalMinutes: List<GoalMinutes>,
    estimatedMinutes: Int
): StudyMetricDetails = StudyMetricDetails(daily, goalMinutes, estimatedMinutes)
