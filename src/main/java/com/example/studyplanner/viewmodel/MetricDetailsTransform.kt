/*
 * Streams study metric details for an inclusive date range by combining three repository flows and
 * rebuilding the details with buildMetricDetails whenever any of them emits.
 */
package com.example.studyplanner.viewmodel

import java.time.ZoneId
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

@Suppress("MagicNumber")
internal suspend fun FlowCollector<StudyMetricDetails>.collectMetricDetails(
    viewModel: StudyPlannerViewModel,
    range: StatsRange,
) {
    // The inclusive end becomes an exclusive bound at local midnight in the system zone; for
    // example, Mar 1 to Mar 7 queries the millis from Mar 1 00:00 up to but not including Mar 8
    // 00:00. The estimated-minutes query takes the LocalDate bounds instead.
    val endExclusive = range.end.plusDays(1)
    val zoneId = ZoneId.systemDefault()
    val start = range.start.atStartOfDay(zoneId).toInstant().toEpochMilli()
    val end = endExclusive.atStartOfDay(zoneId).toInstant().toEpochMilli()
    emitAll(
        combine(
            viewModel.repository.observeDailyMinutesBetween(start, end),
            viewModel.repository.observeGoalMinutesBetween(start, end),
            viewModel.repository.observeEstimatedMinutesBetween(range.start, range.end),
        ) { dailyMinutes, goalMinutes, estimatedMinutes ->
            buildMetricDetails(
                daily = dailyMinutes,
                goalMinutes = goalMinutes,
                estimatedMinutes = estimatedMinutes,
            )
        },
    )
}
