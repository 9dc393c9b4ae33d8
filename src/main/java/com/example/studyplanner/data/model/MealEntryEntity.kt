/*
 * Immutable meal log entry for one date, with a note, an optional image URI, a meal type
 * defaulting to Other, and free-text time and tags that default to empty strings.
 */
package com.example.studyplanner.data.model

import java.time.LocalDate

data class MealEntryEntity(
    val id: Long = 0,
    val entryDate: LocalDate,
    val note: String,
    val imageUri: String? = null,
    val mealType: MealType = MealType.Other,
    val eatenAt: String = "",
    val tags: String = "",
    val createdAt: Long = System.currentTimeMillis()
)
