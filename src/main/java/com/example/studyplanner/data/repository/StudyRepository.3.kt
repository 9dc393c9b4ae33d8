package com.example.studyplanner.data.repository

import androidx.room.withTransaction
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.data.local.TaskPostponeEventDao
import com.example.studyplanner.data.model.CheckInDeletedDateEntity
import com.example.studyplanner.data.model.GoalEntity
import com.example.studyplanner.data.model.GoalStatus
import com.example.studyplanner.data.model.StudySessionEntity
import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.model.TaskPostponeEventEntity
import com.example.studyplanner.data.model.TaskStatus
import java.time.LocalDate

class StudyRepository(
    private val database: AppDatabase,
    private val taskPostponeEventDao: TaskPostponeEventDao
) {
    enum class CompletionResult {
        Completed,
        AlreadyCompleted,
        Unavailable,
        InvalidMinutes
    }

    private val goalDao = database.goalDao()
    private val taskDao = database.studyTaskDao()
    private val sessionDao = database.sessionDao()
    private val checkInDeletedDateDao = database.checkInDeletedDateDao()

    suspend fun reorderTasks(tasks: List<StudyTaskEntity>) {
        // The date comes from the first task, so all tasks are expected to share it; an empty list
        // returns without opening a transaction.
        val date = tasks.firstOrNull()?.scheduledDate ?: return
        database.withTransaction {
            val currentIds = taskDao.getTasksForDate(date).map(StudyTaskEntity::id)
            val reorderedIds = tasks.map(StudyTaskEntity::id)
            // A null range means the new order matches the stored one, so nothing is written;
            // return@withTransaction only leaves the transaction block.
            val changedRange = changedOrderRange(currentIds, reorderedIds) ?: return@withTransaction

            // Only the positions inside the changed range get a new manual order.
            tasks.forEachIndexed { index, task ->
                val order = index
                // A task's new manual order is its list index, so [A, C, B] gives C order 1 and B
                // order 2. Tasks outside the range keep their stored order.
                if (index in changedRange) {
                    taskDao.updateManualOrder(task.id, order)
                }
            }
        }
    }

    suspend fun duplicateTask(task: StudyTaskEntity) {
        // The copy is reset to pending and unarchived, with no completion, reminder or check-in
        // template.
        taskDao.insert(
            task.copy(
                id = 0,
                title = "${task.title}（副本）",
                status = TaskStatus.Pending,
                checkInTemplateId = null,
                completedAt = null,
                updatedAt = System.currentTimeMillis(),
                manualOrder = nextTaskManualOrder(task.scheduledDate),
                archived = false,
                reminderAt = null
            )
        )
    }

    suspend fun setTaskArchived(task: StudyTaskEntity, archived: Boolean) {
        taskDao.update(task.copy(archived = archived))
    }

    /**
     * All tasks are changed in one transaction, so a failure leaves none of them changed.
     */
    suspend fun completeTasks(tasks: List<StudyTaskEntity>) {
        database.withTransaction {
            completeTasksInTransaction(tasks, this@StudyRepository)
        }
    }

    suspend fun postponeTasks(tasks: List<StudyTaskEntity>) {
        database.withTransaction {
            postponeTasksInTransaction(tasks, this@StudyRepository)
        }
    }

    suspend fun archiveTasks(tasks: List<StudyTaskEntity>) {
        database.withTransaction {
            archiveTasksInTransaction(tasks, this@StudyRepository)
        }
    }

    suspend fun deleteTask(task: StudyTaskEntity) {
        database.withTransaction {
            deleteTaskInTransaction(task, this@StudyRepository)
        }
    }

    suspend fun recordFocusSession(task: StudyTaskEntity, actualMinutes: Int) {
        // Zero or negative minutes record no session.
        val minutes = actualMinutes.takeIf { it > 0 } ?: return
        val completedAt = System.currentTimeMillis()
        // 60_000L makes the multiplication Long. For example, 25 minutes sets startedAt to
        // completedAt minus 1,500,000 ms.
        val startedAt = completedAt - minutes * 60_000L
        sessionDao.insert(
            StudySessionEntity(
                taskId = task.id,
                goalId = task.goalId,
                startedAt = startedAt,
                endedAt = completedAt,
                plannedMinutes = minutes
            )
        )
    }

    suspend fun completeTask(task: StudyTaskEntity, actualMinutes: Int) {
        completeTaskById(task.id, actualMinutes)
    }

    suspend fun completeTaskById(
        taskId: Long,
        actualMinutes: Int? = null,
        pendingOnly: Boolean = false,
        expectedCreatedAt: Long? = null,
        isCurrentRequest: () -> Boolean = { true }
    ): CompletionResult {
        return database.withTransaction {
            completeTaskByIdInTransaction(
                taskId,
                actualMinutes,
                pendingOnly,
                expectedCreatedAt,
                isCurrentRequest,
                this@StudyRepository
            )
        }
    }

    suspend fun postponeTask(task: StudyTaskEntity) {
        // Completed and unscheduled tasks are left unchanged.
        if (task.status == TaskStatus.Completed) return
        val originalDate = task.scheduledDate ?: return
        val newDate = originalDate.plusDays(1)
        database.withTransaction {
            // The order is read inside the transaction so the postponed task is placed against the
            // new date's current tasks.
            val manualOrder = nextTaskManualOrder(newDate)
            val checkInTemplateId = task.checkInTemplateId
            if (checkInTemplateId != null) {
                // Mark the original date as removed for the check-in template.
                checkInDeletedDateDao.insert(
                    CheckInDeletedDateEntity(checkInTemplateId, originalDate)
                )
            }
            // Each postponement adds one event, so postponing twice leaves two rows.
            taskPostponeEventDao.insert(
                TaskPostponeEventEntity(
                    taskId = task.id,
                    fromDate = originalDate,
                    toDate = newDate
                )
            )
            // The reminder moves by exactly 24 hours of millis, and a null reminder stays null.
            val reminderAt = task.reminderAt?.plus(java.util.concurrent.TimeUnit.DAYS.toMillis(1))
            taskDao.updateScheduleAndStatus(
                taskId = task.id,
                scheduledDate = newDate,
                status = TaskStatus.Pending,
                actualMinutes = null,
                manualOrder = manualOrder,
                reminderAt = reminderAt
            )
        }
    }

    suspend fun restoreTask(taskId: Long) {
        taskDao.updateStatus(taskId, TaskStatus.Pending, null)
    }

    suspend fun updateGoal(
        goal: GoalEntity,
        name: String,
        description: String,
        deadline: LocalDate?,
        priority: Int,
        status: GoalStatus
    ) {
        val trimmedName = name.trim()
        // A blank name leaves the goal untouched. Priority is clamped, so 5 becomes 3 and 0
        // becomes 1.
        if (trimmedName.isEmpty()) return
        goalDao.update(
            goal.copy(
                name = trimmedName,
                description = description.trim(),
                deadline = deadline,
                priority = priority.coerceIn(1, 3),
                status = status
            )
        )
    }
}
