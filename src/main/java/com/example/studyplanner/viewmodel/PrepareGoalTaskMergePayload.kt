package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.importer.GoalTaskImportParser
import com.example.studyplanner.data.importer.GoalTaskImportPayload
import java.time.ZoneId

/**
 * 按当前日期和系统时区解析待合并的目标任务 JSON。
 */
internal fun StudyPlannerViewModel.prepareGoalTaskMergePayload(jsonText: String): GoalTaskImportPayload =
    GoalTaskImportParser.parse(jsonText, currentDate.value, ZoneId.systemDefault())
