package com.example.studyplanner.viewmodel

import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

private suspend fun FlowCollector<Any?>.collectPlanData(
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
                endDate = monthStart.plusMonths(1),
            ),
        ) { tasks, counts ->
            PlanDataState(tasksForDate = tasks, taskCountsByDate = counts)
        },
    )
}
