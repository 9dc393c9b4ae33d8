package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.StudyTaskEntity
import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<Pair<List<StudyTaskEntity>, Map<LocalDate, Int>>>.collectPlanData(
    viewModel: StudyPlannerViewModel,
    planDate: LocalDate,
) {
    // Counts cover the whole calendar month, but tasks cover only planDate. For example, Mar 17
    // gives counts from Mar 1 to Apr 1.
    val monthStart = planDate.withDayOfMonth(1)
    emitAll(
        combine(
            viewModel.repository.observeTasksForDate(planDate),
            viewModel.repository.observeTaskCountsByDate(
                startDate = monthStart,
                endDateExclusive = monthStart.plusMonths(1),
            ),
        ) { tasks, counts ->
            combinePlanData(tasks = tasks, taskCounts = counts)
        },
    )
}
