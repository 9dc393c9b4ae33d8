package com.example.studyplanner.data.repository

internal suspend fun StudyRepository.deleteGoal(deleteTasks: Boolean, goalId: Long): List<Long> {
    // The ids are read first because the tasks are deleted further down.
    val affectedTaskIds = if (deleteTasks) {
        taskDao.getIdsByGoalId(goalId)
    } else {
        emptyList()
    }

    if (deleteTasks) {
        checkInTemplateDao.stopTemplatesForGoal(goalId, System.currentTimeMillis())
        sessionDao.deleteSessionsForGoal(goalId)
        taskDao.clearParentReferencesToGoalTasks(goalId)
        taskDao.deleteByGoalId(goalId)
    } else {
        taskDao.clearGoalFromTasks(goalId)
        sessionDao.clearGoalFromSessions(goalId)
    }
    // Templates lose the goal in both branches before the goal row is deleted.
    checkInTemplateDao.clearGoalFromTemplates(goalId)
    goalDao.deleteById(goalId)
    return affectedTaskIds
}
