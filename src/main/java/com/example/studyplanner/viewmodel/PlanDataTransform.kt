package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.StudyTaskEntity
import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<Pair<List<StudyTaskEntity>, Map<LocalDate, Int>>>.collectPlanData(
    viewModel: StudyPlannerViewModel,
    monthDate: LocalDate,
) {
    // Counts cover the whole calendar month, but tasks cover only monthDate. For example, Mar 17
    // gives counts from Mar 1 to Apr 1.
    val monthStart = monthDate.withDayOfMonth(1)
    emitAll(
        combine(
            viewModel.repository.observeTasksForDate(monthDate),
            viewModel.repository.observeTaskCountsByDate(
                startDate = monthStart,
                endDateExclusive = monthStart.plusMonths(1),
            ),
        ) { tasks, counts ->
            combinePlanData(undoneTasks = tasks, completedSummaries = counts)
        },
    )
}
