package com.example.studyplanner.data.model

import java.time.LocalDate

/**
 * Domain task entity.
 *
 * @property goalId Nullable reference to the goal this task belongs to.
 * @property tags Tags of the task, kept in a single string.
 * @property parentTaskId Nullable reference to the parent study task row.
 * @property reminderAt Notification timestamp in milliseconds.
 * @property deadlineReminderAt Deadline-specific notification time.
 */
data class StudyTaskEntity(
    val id: Long = 0,
    val goalId: Long?,
    val title: String,
    val notes: String = "",
    val tags: String = "",
    val parentTaskId: Long? = null,
    val estimatedMinutes: Int,
    val scheduledDate: LocalDate?,
    val deadline: LocalDate? = null,
    val checkInTemplateId: Long? = null,
    val priority: Int = 1,
    val status: TaskStatus = TaskStatus.Pending,
    val createdAt: Long = System.currentTimeMillis(),
    val completedAt: Long? = null,
    val manualOrder: Int? = null,
    val isArchived: Boolean = false,
    val reminderAt: Long? = null,
    val deadlineReminderAt: Long? = null
)
