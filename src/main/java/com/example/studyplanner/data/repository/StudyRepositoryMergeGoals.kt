package com.example.studyplanner.data.repository

import com.example.studyplanner.data.model.GoalEntity

/**
 * 将目标 B 的学习记录、任务与打卡模板全部改绑到目标 A，
 * 以合并后的名称更新目标 A，并删除目标 B。
 * 返回从 B 迁移过来的学习任务数。
 */
suspend fun StudyRepository.mergeGoals(
    targetGoalId: Long,
    sourceGoalId: Long,
    mergedName: String
): Int {
    // Merging a goal into itself would delete it at the end.
    require(targetGoalId != sourceGoalId) { "不能合并同一个目标" }
    val targetGoal: GoalEntity = goalDao.getById(targetGoalId) ?: error("目标 A 已不存在")
    goalDao.getById(sourceGoalId) ?: error("目标 B 已不存在")
    val cleanName = mergedName.trim()
    require(cleanName.isNotEmpty()) { "合并后的目标名称不能为空" }

    // Ids are read before moving, because afterwards the source goal owns no tasks.
    val migratedTaskIds = taskDao.getIdsByGoalId(sourceGoalId)
    val migratedTaskCount = migratedTaskIds.size

    sessionDao.moveSessionsToGoal(fromGoalId = sourceGoalId, toGoalId = targetGoalId)
    taskDao.moveTasksToGoal(fromGoalId = sourceGoalId, toGoalId = targetGoalId)
    checkInTemplateDao.moveTemplatesToGoal(fromGoalId = sourceGoalId, toGoalId = targetGoalId)
    goalDao.update(targetGoal.copy(name = cleanName))
    // The source goal is deleted only after every record has moved to the target.
    goalDao.deleteById(sourceGoalId)

    return migratedTaskCount
}
