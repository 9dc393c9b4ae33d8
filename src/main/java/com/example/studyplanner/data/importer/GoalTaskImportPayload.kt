/*
 * Carries one goal and its imported tasks, and recomputes minute totals and scheduled-date bounds
 * from the task list on every read.
 */
package com.example.studyplanner.data.importer

import java.time.LocalDate

data class GoalTaskImportPayload(
    val baseDate: LocalDate,
    val goalName: String,
    val goalDescription: String,
    val goalPriority: Int,
    val goalDeadline: LocalDate?,
    val tasks: List<GoalTaskImportItem>
) {
    val totalEstimatedMinutes: Int
        get() = tasks.sumOf { it.estimatedMinutes }

    /**
     * Tasks without a scheduled date are skipped; null when no task has one.
     */
    val earliestScheduledDate: LocalDate?
        get() = tasks.mapNotNull(GoalTaskImportItem::scheduledDate).minOrNull()

    val latestScheduledDate: LocalDate?
        get() = tasks.mapNotNull(GoalTaskImportItem::scheduledDate).maxOrNull()
}
