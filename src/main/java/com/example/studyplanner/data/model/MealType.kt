/*
 * Five meal categories; MealEntryEntity uses Other when none is given.
 */
package com.example.studyplanner.data.model

enum class MealType {
    Breakfast,
    Lunch,
    Dinner,
    Snack,
    Other
}
