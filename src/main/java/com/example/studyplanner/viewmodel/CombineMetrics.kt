package com.example.studyplanner.viewmodel

/**
 * All other fields of basic are kept; only these four are replaced.
 */
internal fun combineMetrics(
    basic: StudyMetrics,
    details: StudyMetricDetails,
    streak: Int
): StudyMetrics = basic.copy(
    estimatedMinutes = details.estimatedMinutes,
    currentStreak = streak,
    dailyMinutes = details.dailyMinutes,
    goalMinutes = details.goalMinutes
)
