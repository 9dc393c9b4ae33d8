package com.example.studyplanner.data.repository

import com.example.studyplanner.data.model.CheckInTaskTemplateEntity
import com.example.studyplanner.data.model.RecurrenceType
import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Returns the span from first to last differing index, or null if identical; [1,2,3,4] against
 * [1,3,2,4] gives 1..2. Different sizes return every target index.
 */
internal fun changedOrderRange(currentIds: List<Long>, targetIds: List<Long>): IntRange? {
    if (currentIds.size != targetIds.size) return targetIds.indices
    val changed = targetIds.indices.filter { currentIds[it] != targetIds[it] }
    return changed.takeIf { it.isNotEmpty() }?.let { it.first()..it.last() }
}

internal fun CheckInTaskTemplateEntity.shouldOccurOn(date: LocalDate): Boolean {
    return when (recurrenceType) {
        RecurrenceType.Daily -> true
        // ISO numbering: Monday is 1, Friday is 5.
        RecurrenceType.Weekdays -> date.dayOfWeek.value in 1..5
        RecurrenceType.SelectedDays -> weekdaysCsv.split(',').filter { it.isNotBlank() }
            .contains(date.dayOfWeek.name)
        // Values below 1 are treated as 1, so the remainder never divides by zero.
        RecurrenceType.Interval -> ChronoUnit.DAYS.between(startDate, date) %
            intervalDays.coerceAtLeast(1) == 0L
    }
}
