package com.example.studyplanner.data.repository

import com.example.studyplanner.data.model.StudyTaskEntity
import java.time.LocalDate

suspend fun StudyRepository.updateTaskSteps(
    task: StudyTaskEntity,
    title: String,
    notes: String,
    goalId: Long?,
    parentTaskId: Long?,
    estimatedMinutes: Int,
    scheduledDate: LocalDate,
    deadlineDate: LocalDate,
    priority: Int,
    reminderAt: Long?,
    deadlineReminderAt: Long?
) {
    // Moving the task to another date takes a fresh manual order for that day; an unchanged date
    // keeps its current slot.
    taskDao.update(
        task.copy(
            title = title,
            notes = notes.trim(),
            description = "",
            goalId = goalId,
            // A task cannot be its own parent
            parentTaskId = parentTaskId?.takeIf { it != task.id },
            estimatedMinutes = estimatedMinutes,
            scheduledDate = scheduledDate,
            deadlineDate = deadlineDate,
            priority = priority,
            manualOrder = if (task.scheduledDate == scheduledDate) task.manualOrder else nextTaskManualOrder(scheduledDate),
            primaryReminderAt = reminderAt,
            deadlineReminderAt = deadlineReminderAt
        )
    )
    // Sessions logged for this task follow its goal change, including a change to no goal.
    sessionDao.updateGoalForTaskSessions(task.id, goalId)
}
