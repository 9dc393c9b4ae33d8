/*
 * Bundles current week start, anchor date, range and period as one selection.
 */
package com.example.studyplanner.viewmodel

import java.time.LocalDate

internal data class StatsSelection(
    val currentWeekStart: LocalDate,
    val anchor: LocalDate,
    val range: StatsRange,
    val period: StatsPeriod
)
