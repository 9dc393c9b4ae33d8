/*
 * Overlays the detail figures and the streak onto the basic metrics with copy, leaving other
 * fields unchanged.
 */
package com.example.studyplanner.viewmodel

internal fun combineMetrics(
    basic: StudyMetrics,
    details: StudyMetricDetails,
    streak: Int
): StudyMetrics = basic.copy(
    estimatedThisWeek = details.estimatedMinutes,
    currentStreakDays = streak,
    dailyMinutes = details.dailyMinutes,
    goalMinutes = details.goalMinutes
)
