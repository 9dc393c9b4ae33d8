package com.example.studyplanner.data.repository

import com.example.studyplanner.data.importer.GoalTaskImportPayload
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.data.local.CheckInDeletedDateDao
import com.example.studyplanner.data.local.CheckInTaskTemplateDao
import com.example.studyplanner.data.local.GoalDao
import com.example.studyplanner.data.local.MealEntryDao
import com.example.studyplanner.data.local.QuestionBankDao
import com.example.studyplanner.data.local.QuestionBankFolderDao
import com.example.studyplanner.data.local.QuestionDao
import com.example.studyplanner.data.local.QuestionProgressDao
import com.example.studyplanner.data.local.StudySessionDao
import com.example.studyplanner.data.local.StudyTaskDao
import com.example.studyplanner.data.local.TaskPostponeEventDao
import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.model.TaskStatus
import java.time.LocalDate

class StudyRepository(
    private val database: AppDatabase,
    private val goalDao: GoalDao,
    private val taskDao: StudyTaskDao,
    private val studySessionDao: StudySessionDao,
    private val mealEntryDao: MealEntryDao,
    private val checkInTaskTemplateDao: CheckInTaskTemplateDao,
    private val checkInDeletedDateDao: CheckInDeletedDateDao,
    private val questionBankDao: QuestionBankDao,
    private val questionBankFolderDao: QuestionBankFolderDao,
    private val questionDao: QuestionDao,
    private val questionProgressDao: QuestionProgressDao,
    private val taskPostponeEventDao: TaskPostponeEventDao
) {
    /**
     * Inserts one row per payload task, in payload order, and returns the rows with the ids the
     * DAO assigned. Each item's manual order is computed after the earlier items are inserted, so
     * two imported tasks on the same day get consecutive positions. New tasks are always Pending
     * and unarchived, with no subject or scheduled time.
     */
    private suspend fun insertImportedTasks(
        goalId: Long,
        payload: GoalTaskImportPayload
    ): List<StudyTaskEntity> =
        payload.tasks.map { item ->
            StudyTaskEntity(
                goalId = goalId,
                title = item.title,
                notes = item.notes,
                subject = "",
                subjectId = null,
                estimatedMinutes = item.estimatedMinutes,
                scheduledDate = item.scheduledDate,
                deadline = item.deadline,
                scheduledTime = null,
                priority = item.priority,
                status = TaskStatus.Pending,
                manualOrder = nextTaskManualOrder(item.scheduledDate),
                isArchived = false,
                reminderAt = item.reminderAt,
                deadlineReminderAt = item.deadlineReminderAt
            ).let { prepared ->
                prepared.copy(
                    id = taskDao.insert(prepared)
                )
            }
        }

    // Renumbers the day's tasks when the day uses a manual order and returns the next free position;
    // returns null when there is no date or no task of that day has a manual order.
    private suspend fun nextTaskManualOrder(scheduledDate: LocalDate?): Int? {
        if (scheduledDate == null) {
            return null
        }

        val tasks = taskDao.getTasksForDate(scheduledDate)
        val hasManualOrder = tasks.any { it.manualOrder != null }
        if (!hasManualOrder) {
            return null
        }

        // Positions become 0 to n-1 in the order the DAO returns the day's tasks. Tasks that had
        // no manual order also get one here, and only rows whose position changes are written.
        tasks.forEachIndexed { index, task ->
            if (task.manualOrder != index) {
                taskDao.updateManualOrder(task.id, index)
            }
        }
        // With three tasks renumbered 0, 1 and 2, the new task gets 3.
        return tasks.size
    }

    enum class CompletionResult {
        Completed,
        AlreadyCompleted,
        Unavailable,
        InvalidMinutes
    }

    companion object {
        /**
         * Every DAO comes from the given database, so the repository works against that one
         * instance.
         */
        fun create(database: AppDatabase) = StudyRepository(
            database = database,
            goalDao = database.goalDao(),
            taskDao = database.studyTaskDao(),
            studySessionDao = database.studySessionDao(),
            mealEntryDao = database.mealEntryDao(),
            checkInTaskTemplateDao = database.checkInTaskTemplateDao(),
            checkInDeletedDateDao = database.checkInDeletedDateDao(),
            questionBankDao = database.questionBankDao(),
            questionBankFolderDao = database.questionBankFolderDao(),
            questionDao = database.questionDao(),
            questionProgressDao = database.questionProgressDao(),
            taskPostponeEventDao = database.taskPostponeEventDao()
        )
    }
}
