/*
 * Pairs a goal's nullable id and name with a minutes total.
 */
package com.example.studyplanner.data.model

data class GoalMinutes(
    val goalId: Long?,
    val goalName: String,
    val minutes: Int
)
