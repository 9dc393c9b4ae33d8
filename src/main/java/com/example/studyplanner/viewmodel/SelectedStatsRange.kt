/*
 * Chooses the start and end dates, both counted, for the selected statistics period.
 */
package com.example.studyplanner.viewmodel

import java.time.LocalDate

internal fun selectedStatsRange(
    anchor: LocalDate,
    period: StatsPeriod,
    customStart: LocalDate,
    customEnd: LocalDate
): StatsRange {
    return when (period) {
        // A week starts on the anchor itself: an anchor on the 3rd gives the 3rd through the 9th.
        StatsPeriod.Week -> StatsRange(anchor, anchor.plusDays(6))
        StatsPeriod.Month -> {
            val start = anchor.withDayOfMonth(1)
            // Any anchor day in a 30-day month gives day 1 through day 30.
            StatsRange(start, start.withDayOfMonth(start.lengthOfMonth()))
        }
        StatsPeriod.Custom -> {
            // Reversed dates are swapped into order.
            StatsRange(minOf(customStart, customEnd), maxOf(customStart, customEnd))
        }
    }
}
