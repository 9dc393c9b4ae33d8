package com.example.studyplanner.viewmodel

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

@Suppress("MagicNumber")
internal suspend fun FlowCollector<Int>.collectWeeklyMinutes(
    viewModel: StudyPlannerViewModel,
    anchorDate: LocalDate,
) {
    val zoneId = ZoneId.systemDefault()
    val start = anchorDate.atStartOfDay(zoneId).toInstant().toEpochMilli()
    // The window spans exactly one local day, from anchorDate's midnight to the next midnight.
    val end = anchorDate.plusDays(1).atStartOfDay(zoneId).toInstant().toEpochMilli()
    emitAll(viewModel.repository.observeWeeklyMinutes(start, end))
}
