/*
 * Unpacks the anchor pair into a StatsSelection: first is the current week start, second is the
 * anchor.
 */
package com.example.studyplanner.viewmodel

import java.time.LocalDate

internal fun statsWeekState(
    anchor: Pair<LocalDate, LocalDate>,
    range: StatsRange,
    period: StatsPeriod,
) = StatsSelection(
    currentWeekStart = anchor.first,
    anchor = anchor.second,
    range = range,
    period = period,
)
