/*
 * Records one study session; its task, goal and end time may be null.
 */
package com.example.studyplanner.data.model

data class StudySessionEntity(
    val id: Long = 0,
    val taskId: Long?,
    val goalId: Long?,
    val startedAt: Long,
    val endedAt: Long?,
    val durationMinutes: Int
)
