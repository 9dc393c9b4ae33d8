package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.GoalEntity
import com.example.studyplanner.data.model.GoalProgress

/**
 * 合并目标与进度明细的纯函数逻辑。
 */
fun goalState(goals: List<GoalEntity>, progress: List<GoalProgress>) =
    goals to progress
