package com.example.studyplanner.viewmodel

/**
 * 将计划学习分钟数和本周统计合并到界面状态的纯函数逻辑。
 */
fun mergePlanMinutes(
    state: StudyUiState,
    metrics: StudyMetrics,
    planStudyMinutes: Int
) = state.copy(
    selectedPlanStudyMinutes = planStudyMinutes,
    weeklyMinutes = metrics.weeklyMinutes,
    completedThisWeek = metrics.completedThisWeek,
    scheduledThisWeek = metrics.scheduledThisWeek,
    postponedThisWeek = metrics.postponedThisWeek,
    estimatedThisWeek = metrics.estimatedThisWeek,
    currentStreakDays = metrics.currentStreakDays,
    dailyMinutes = metrics.dailyMinutes,
    goalMinutes = metrics.goalMinutes
)
