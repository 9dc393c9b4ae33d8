package com.example.studyplanner.data.repository

import androidx.room.withTransaction
import com.example.studyplanner.data.importer.GoalTaskImportPayload
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.data.local.GoalDao
import com.example.studyplanner.data.local.StudyTaskDao
import com.example.studyplanner.data.model.GoalEntity
import com.example.studyplanner.data.model.GoalStatus
import com.example.studyplanner.data.model.StudyTaskEntity
import java.time.LocalDate

class StudyRepository(
    private val database: AppDatabase,
    private val goalDao: GoalDao,
    private val taskDao: StudyTaskDao,
) {

    suspend fun importGoalWithTasks(payload: GoalTaskImportPayload): GoalTaskImportResult =
        database.withTransaction {
            // This runs inside the transaction, so a duplicate name throws
            // IllegalArgumentException and rolls back before anything is written. The message is
            // meant to be shown to the user.
            require(goalDao.countByName(payload.goalName) == 0) {
                "已存在同名目标“${payload.goalName}”，请修改文件中的 goal.name"
            }
            val goalId = goalDao.insert(
                GoalEntity(
                    name = payload.goalName,
                    description = payload.goalDescription,
                    deadline = payload.goalDeadline,
                    priority = payload.goalPriority,
                    status = GoalStatus.Active,
                ),
            )
            // Tasks are inserted under the new goal's id in the same transaction, so if they fail,
            // no empty goal is left behind.
            val tasks = insertImportedTasks(goalId, payload)
            GoalTaskImportResult(goalId = goalId, tasks = tasks)
        }

    suspend fun mergeGoals(targetGoalId: Long, sourceGoalId: Long, mergedName: String): Int =
        database.withTransaction {
            // The helper takes the source id before the target id, the reverse of this method's
            // parameters. Keep that order when changing either signature.
            mergeGoalsTransaction(sourceGoalId, targetGoalId, goalDao, taskDao, mergedName)
        }

    suspend fun mergeGoalWithImport(targetGoalId: Long, payload: GoalTaskImportPayload, mergedName: String): GoalTaskImportResult =
        database.withTransaction {
            val goal = goalDao.getById(targetGoalId) ?: error("要合并的目标已不存在")
            val name = mergedName.trim()
            // A blank name after trimming throws and rolls back, so the goal is never renamed and
            // no tasks are added.
            require(name.isNotEmpty()) { "合并后的目标名称不能为空" }
            goalDao.update(goal.copy(name = name))
            val tasks = insertImportedTasks(targetGoalId, payload)
            GoalTaskImportResult(goalId = targetGoalId, tasks = tasks)
        }

    suspend fun addTask(
        title: String,
        notes: String,
        parentTaskId: Long?,
        goalId: Long?,
        estimatedMinutes: Int,
        scheduledDate: LocalDate,
        deadline: LocalDate?,
        priority: Int,
        reminderAt: Long?,
        deadlineReminderAt: Long?,
    ): StudyTaskEntity? {
        val cleanTitle = title.trim()
        // Blank titles and zero or negative minutes return null without writing.
        if (cleanTitle.isEmpty() || estimatedMinutes <= 0) {
            return null
        }
        val cleanNotes = notes.trim()
        val order = nextTaskManualOrder(scheduledDate)
        val entity = StudyTaskEntity(
            goalId = goalId,
            dateKey = scheduledDate,
            title = cleanTitle,
            notes = cleanNotes,
            category = "",
            parentTaskId = parentTaskId,
            priority = priority,
            estimatedMinutes = estimatedMinutes,
            deadline = deadline,
            manualOrder = order,
            reminderAt = reminderAt,
            deadlineReminderAt = deadlineReminderAt,
        )
        val id = taskDao.insert(entity)
        // The returned copy carries the generated row id.
        return entity.copy(id = id)
    }

    suspend fun updateTask(
        task: StudyTaskEntity,
        title: String,
        notes: String,
        parentTaskId: Long?,
        goalId: Long?,
        estimatedMinutes: Int,
        scheduledDate: LocalDate,
        deadline: LocalDate?,
        priority: Int,
        reminderAt: Long?,
        deadlineReminderAt: Long?,
    ) {
        val cleanTitle = title.trim()
        // Invalid input returns without writing anything and without signalling the caller.
        if (cleanTitle.isEmpty() || estimatedMinutes <= 0) {
            return
        }
        database.withTransaction {
            updateTaskTransaction(task, cleanTitle, notes, goalId, priority, estimatedMinutes, scheduledDate, parentTaskId, deadline, reminderAt, deadlineReminderAt, taskDao)
        }
    }

}
