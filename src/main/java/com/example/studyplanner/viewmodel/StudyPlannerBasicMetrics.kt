package com.example.studyplanner.viewmodel

/**
 * 合并学习分钟趋势和任务数量的纯函数逻辑。
 */
fun basicMetrics(
    weekMinutes: Int,
    completed: Int,
    scheduled: Int,
    postponed: Int
) = StudyMetrics(
    weeklyMinutes = weekMinutes,
    completedThisWeek = completed,
    scheduledThisWeek = scheduled,
    postponedThisWeek = postponed
)
