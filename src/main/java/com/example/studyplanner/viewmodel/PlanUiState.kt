/*
 * Holds goals, plan tasks, task counts keyed by date and study minutes for the selected plan date
 * in one immutable value.
 */
package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.GoalEntity
import com.example.studyplanner.data.model.StudyTaskEntity
import java.time.LocalDate

/**
 * Study minutes default to 0, and each date default makes its own LocalDate.now() call.
 */
data class PlanUiState(
    val today: LocalDate = LocalDate.now(),
    val selectedPlanDate: LocalDate = LocalDate.now(),
    val goals: List<GoalEntity> = emptyList(),
    val planTasks: List<StudyTaskEntity> = emptyList(),
    val planTaskCountsByDate: Map<LocalDate, Int> = emptyMap(),
    val selectedPlanStudyMinutes: Int = 0,
)
