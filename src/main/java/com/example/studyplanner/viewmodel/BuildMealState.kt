package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.DateCount
import com.example.studyplanner.data.model.MealEntryEntity
import java.time.LocalDate

/**
 * Duplicate dates in counts keep the last count, since associate overwrites earlier keys.
 */
internal fun buildMealState(
    date: LocalDate,
    entries: List<MealEntryEntity>,
    counts: List<DateCount>
): Triple<LocalDate, List<MealEntryEntity>, Map<LocalDate, Int>> =
    Triple(date, entries, counts.associate { it.date to it.count })
