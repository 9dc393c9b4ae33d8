package com.example.studyplanner.viewmodel

import java.time.LocalDate

internal fun selectedStatsRange(
    anchor: LocalDate,
    period: StatsPeriod,
    customStart: LocalDate?,
    customEnd: LocalDate?
): StatsRange {
    return when (period) {
        // The week covers seven days inclusive, from anchor to anchor plus six days.
        StatsPeriod.Week -> StatsRange(anchor, anchor.plusDays(6))
        StatsPeriod.Month -> {
            val start = anchor.withDayOfMonth(1)
            StatsRange(start, start.withDayOfMonth(start.lengthOfMonth()))
        }
        StatsPeriod.Custom -> {
            // Custom needs both dates non-null or throws. Reversed dates are swapped into order.
            val start = customStart!!
            val end = customEnd!!
            StatsRange(minOf(start, end), maxOf(start, end))
        }
    }
}
