package com.example.studyplanner.data.repository

import androidx.room.withTransaction
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.data.local.CheckInTaskTemplateDao
import com.example.studyplanner.data.local.GoalDao
import com.example.studyplanner.data.local.StudyMilestoneDao
import com.example.studyplanner.data.local.StudySessionDao
import com.example.studyplanner.data.local.StudyTaskDao
import com.example.studyplanner.data.model.CheckInTaskTemplateEntity
import com.example.studyplanner.data.model.RecurrenceType
import java.time.LocalDate

class StudyRepository(
    private val database: AppDatabase,
    private val taskDao: StudyTaskDao,
    private val sessionDao: StudySessionDao,
    private val goalDao: GoalDao,
    private val milestoneDao: StudyMilestoneDao,
    private val checkInTemplateDao: CheckInTaskTemplateDao
) {
    /**
     * The whole goal deletion runs in one transaction and returns the ids reported by
     * deleteGoalInTransaction.
     */
    suspend fun deleteGoal(goalId: Long, deleteTasks: Boolean): List<Long> = database.withTransaction {
        deleteGoalInTransaction(deleteTasks, goalId)
    }

    suspend fun deleteUnfinishedTasksForGoal(goalId: Long): List<Long> = database.withTransaction {
        val ids = taskDao.getUnfinishedIdsByGoalId(goalId)
        // With no unfinished tasks, nothing is written and the empty list is returned.
        if (ids.isEmpty()) return@withTransaction ids

        val now = System.currentTimeMillis()

        // 按目标清理：只停用该目标下未完成任务关联的模板。
        checkInTemplateDao.stopTemplatesForUnfinishedTasksInGoal(goalId, now)
        // Sessions and parent links to these tasks are cleared before the tasks are deleted, so no
        // remaining row refers to a removed task. All steps commit or roll back together.
        sessionDao.deleteSessionsForUnfinishedTasksInGoal(goalId)
        taskDao.clearParentReferencesToUnfinishedGoalTasks(goalId)
        taskDao.deleteUnfinishedByGoalId(goalId)
        ids
    }

    suspend fun addCheckInTemplate(
        title: String,
        goalId: Long?,
        estimatedMinutes: Int,
        priority: Int,
        startDate: LocalDate,
        endDate: LocalDate?,
        recurrenceType: RecurrenceType,
        weekdaysCsv: String?,
        intervalDays: Int
    ) {
        val cleanTitle = title.trim()
        // A blank title or a non-positive duration drops the request silently, and the caller gets
        // no error.
        if (cleanTitle.isEmpty() || estimatedMinutes <= 0) return

        // 结束日期早于开始日期时，按开始日期处理。
        val safeEndDate = endDate?.let { if (it.isBefore(startDate)) startDate else it }

        // intervalDays is clamped to 1..365, so 0 becomes 1 and 400 becomes 365.
        checkInTemplateDao.insert(
            CheckInTaskTemplateEntity(
                title = cleanTitle,
                goalId = goalId,
                estimatedMinutes = estimatedMinutes,
                priority = priority,
                startDate = startDate,
                endDate = safeEndDate,
                recurrenceType = recurrenceType,
                weekdaysCsv = weekdaysCsv,
                intervalDays = intervalDays.coerceIn(1, 365)
            )
        )
        // Syncing starts at the template's own start date rather than today.
        syncCheckInTasks(startDate)
    }

    suspend fun updateCheckInTemplate(
        template: CheckInTaskTemplateEntity,
        title: String,
        goalId: Long?,
        estimatedMinutes: Int,
        priority: Int,
        endDate: LocalDate?,
        recurrenceType: RecurrenceType,
        weekdaysCsv: String?,
        intervalDays: Int
    ) {
        val cleanTitle = title.trim()
        if (cleanTitle.isEmpty() || estimatedMinutes <= 0) return

        // 结束日期早于模板开始日期时，按模板开始日期处理。
        val safeEndDate = endDate?.let { if (it.isBefore(template.startDate)) template.startDate else it }

        // startDate is kept from the existing template. Only the listed fields change.
        val updatedTemplate = template.copy(
            title = cleanTitle,
            goalId = goalId,
            estimatedMinutes = estimatedMinutes,
            priority = priority,
            endDate = safeEndDate,
            recurrenceType = recurrenceType,
            weekdaysCsv = weekdaysCsv,
            intervalDays = intervalDays.coerceIn(1, 365)
        )
        checkInTemplateDao.update(updatedTemplate)

        // 从今天开始重新同步打卡任务。
        syncCheckInTasks(LocalDate.now())
    }

    /**
     * This only marks the template stopped with the current time.
     */
    suspend fun stopCheckInTemplate(templateId: Long) {
        checkInTemplateDao.stopTemplate(templateId = templateId, updatedAt = System.currentTimeMillis())
    }

}
