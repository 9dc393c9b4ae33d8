/*
 * Streams basic study metrics for an inclusive date range, recomputing them via basicMetrics
 * whenever the minutes, completed, scheduled or postponed values change.
 */
package com.example.studyplanner.viewmodel

import java.time.ZoneId
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

@Suppress("MagicNumber")
internal suspend fun FlowCollector<StudyMetrics>.collectStatsRange(
    viewModel: StudyPlannerViewModel,
    range: StatsRange,
) {
    // Minutes are queried by epoch millis from local midnight of range.start up to but not
    // including the midnight after range.end; for example, Mar 1 to Mar 7 stops at Mar 8 00:00.
    // The three count queries take the LocalDate bounds as given.
    val endExclusive = range.end.plusDays(1)
    val zoneId = ZoneId.systemDefault()
    val start = range.start.atStartOfDay(zoneId).toInstant().toEpochMilli()
    val end = endExclusive.atStartOfDay(zoneId).toInstant().toEpochMilli()
    emitAll(
        combine(
            viewModel.repository.observeMinutesBetween(start, end),
            viewModel.repository.observeCompletedScheduledCountBetween(range.start, range.end),
            viewModel.repository.observeScheduledCountBetween(range.start, range.end),
            viewModel.repository.observePostponeCountBetween(range.start, range.end),
        ) { minutes, completedCount, scheduledCount, postponeCount ->
            basicMetrics(
                weekMinutes = minutes,
                completed = completedCount,
                scheduled = scheduledCount,
                postponed = postponeCount,
            )
        },
    )
}
