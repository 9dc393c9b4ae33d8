package com.example.studyplanner.viewmodel

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

@Suppress("MagicNumber")
internal suspend fun FlowCollector<Int>.collectPlanDayMinutes(
    viewModel: StudyPlannerViewModel,
    planDate: LocalDate,
) {
    val zoneId = ZoneId.systemDefault()
    val start = planDate.atStartOfDay(zoneId).toInstant().toEpochMilli()
    // The window spans exactly one local day, from planDate's midnight to the next midnight.
    val end = planDate.plusDays(1).atStartOfDay(zoneId).toInstant().toEpochMilli()
    emitAll(viewModel.repository.observeMinutesBetween(start, end))
}
