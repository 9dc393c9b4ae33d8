package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.MealEntryEntity
import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

internal suspend fun FlowCollector<Triple<LocalDate, List<MealEntryEntity>, Map<LocalDate, Int>>>.collectMealState(
    viewModel: StudyPlannerViewModel,
    mealDate: LocalDate,
) {
    // Entries come from mealDate alone, and counts cover its full month. For example, Mar 17
    // yields startDate Mar 1 and endDate Apr 1.
    val monthStart = mealDate.withDayOfMonth(1)
    emitAll(
        combine(
            viewModel.repository.observeMealEntriesForDate(mealDate),
            viewModel.repository.observeMealCountsByDate(
                startDate = monthStart,
                endDateExclusive = monthStart.plusMonths(1),
            ),
        ) { entries, counts ->
            buildMealState(
                date = mealDate,
                entries = entries,
                counts = counts,
            )
        },
    )
}
