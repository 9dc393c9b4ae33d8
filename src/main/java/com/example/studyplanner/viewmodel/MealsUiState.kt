/*
 * Holds meal entries and meal counts keyed by date, alongside today and the selected meal date.
 */
package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.MealEntryEntity
import java.time.LocalDate

/**
 * Each date default makes its own LocalDate.now() call, so around midnight the two defaults can
 * differ.
 */
data class MealsUiState(
    val today: LocalDate = LocalDate.now(),
    val selectedMealDate: LocalDate = LocalDate.now(),
    val mealEntries: List<MealEntryEntity> = emptyList(),
    val mealCountsByDate: Map<LocalDate, Int> = emptyMap(),
)
