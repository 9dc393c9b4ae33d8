/*
 * Holds one validated imported task; reminder fields are epoch milliseconds, or null when that
 * reminder is off.
 */
package com.example.studyplanner.data.importer

import java.time.LocalDate

data class GoalTaskImportItem(
    val title: String,
    val notes: String,
    val estimatedMinutes: Int,
    val priority: Int,
    val scheduledDate: LocalDate?,
    val deadline: LocalDate?,
    val reminderAt: Long?,
    val deadlineReminderAt: Long?
)
