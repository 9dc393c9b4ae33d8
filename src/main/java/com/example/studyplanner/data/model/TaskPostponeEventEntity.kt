package com.example.studyplanner.data.model

import java.time.LocalDate

/**
 * Record of a task postponement.
 *
 * @property originalDate Local calendar date from which the postponed task was
 *   moved.
 * @property targetDate Local calendar date to which the task was moved.
 */
data class TaskPostponeEventEntity(
    val id: Long = 0,
    val taskId: Long,
    val originalDate: LocalDate,
    val targetDate: LocalDate,
    val postponedAt: Long = System.currentTimeMillis(),
)
