package com.example.studyplanner.data.model

import java.time.LocalDate

/**
 * A recurring check-in task. weekdaysCsv is read only for SelectedDays and intervalDays only for
 * Interval; stoppedAt is set when the template is stopped.
 */
data class CheckInTaskTemplateEntity(
    val id: Long = 0,
    val goalId: Long?,
    val title: String,
    val estimatedMinutes: Int,
    val priority: Int,
    val startDate: LocalDate,
    val endDate: LocalDate?,
    val recurrenceType: RecurrenceType = RecurrenceType.Daily,
    val weekdaysCsv: String = "",
    val intervalDays: Int = 1,
    val isActive: Boolean = true,
    val createdAt: Long = System.currentTimeMillis(),
    val stoppedAt: Long? = null
)
