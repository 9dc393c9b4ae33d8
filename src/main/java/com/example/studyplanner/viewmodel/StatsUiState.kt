/*
 * Holds an immutable snapshot for a statistics view: the raw tasks and check-in templates, the
 * chosen period with its week and range dates, the week's minute and task counts, a streak length,
 * and per-day and per-goal minute lists.
 */
package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.CheckInTaskTemplateEntity
import com.example.studyplanner.data.model.DateMinutes
import com.example.studyplanner.data.model.GoalMinutes
import com.example.studyplanner.data.model.StudyTaskEntity
import java.time.LocalDate

/**
 * Each date default calls LocalDate.now() at construction, reading the system clock in the default
 * time zone, so a fresh instance dates everything today; counts start at zero, lists empty, and
 * updates go through copy.
 */
data class StatsUiState(
    val allTasks: List<StudyTaskEntity> = emptyList(),
    val checkInTemplates: List<CheckInTaskTemplateEntity> = emptyList(),
    val selectedStatsWeekStart: LocalDate = LocalDate.now(),
    val selectedStatsRangeStart: LocalDate = LocalDate.now(),
    val selectedStatsRangeEnd: LocalDate = LocalDate.now(),
    val statsPeriod: StatsPeriod = StatsPeriod.Week,
    val currentWeekStart: LocalDate = LocalDate.now(),
    val weeklyMinutes: Int = 0,
    val completedThisWeek: Int = 0,
    val scheduledThisWeek: Int = 0,
    val postponedThisWeek: Int = 0,
    val estimatedThisWeek: Int = 0,
    val currentStreakDays: Int = 0,
    val dailyMinutes: List<DateMinutes> = emptyList(),
    val goalMinutes: List<GoalMinutes> = emptyList()
)
