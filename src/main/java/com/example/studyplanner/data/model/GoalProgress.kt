/*
 * Bundles one GoalEntity with its task counts and study minutes.
 */
package com.example.studyplanner.data.model

data class GoalProgress(
    val goal: GoalEntity,
    val taskCount: Int,
    val completedCount: Int,
    val archivedTaskCount: Int,
    val studyMinutes: Int
)
