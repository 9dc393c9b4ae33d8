/*
 * Holds one immutable snapshot of everything the study planner screens show: the selected dates,
 * goals and their progress, plan tasks and per-date counts, check-in templates, meal entries,
 * question-bank folders and navigation, practice and wrong-book questions, user messages, and
 * weekly statistics. With no arguments it starts with empty lists and maps, zero counts, null
 * selections and dates taken from the clock, so screens can render before any data arrives. As a
 * data class, a new state is usually made with copy, which changes only the named fields and keeps
 * the rest.
 */
package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.CheckInTaskTemplateEntity
import com.example.studyplanner.data.model.DateMinutes
import com.example.studyplanner.data.model.GoalEntity
import com.example.studyplanner.data.model.GoalMinutes
import com.example.studyplanner.data.model.GoalProgress
import com.example.studyplanner.data.model.MealEntryEntity
import com.example.studyplanner.data.model.QuestionBankFolderEntity
import com.example.studyplanner.data.model.QuestionBankSummary
import com.example.studyplanner.data.model.QuestionWithProgress
import com.example.studyplanner.data.model.StudyTaskEntity
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/**
 * The default statistics window matches the default Week period: it runs from the Monday of the
 * current week through its Sunday. On a Wednesday, previousOrSame goes back two days and
 * nextOrSame goes forward four. On a Monday or a Sunday, the adjuster returns that same day.
 * selectedStatsWeekStart, selectedStatsRangeStart and currentWeekStart all start at the same
 * Monday.
 */
data class StudyUiState(
    val today: LocalDate = LocalDate.now(),
    val selectedPlanDate: LocalDate = LocalDate.now(),
    val selectedMealDate: LocalDate = LocalDate.now(),

    val goals: List<GoalEntity> = emptyList(),
    val goalProgress: List<GoalProgress> = emptyList(),
    val planTasks: List<StudyTaskEntity> = emptyList(),
    val planTaskCountsByDate: Map<LocalDate, Int> = emptyMap(),
    val allTasks: List<StudyTaskEntity> = emptyList(),
    val checkInTemplates: List<CheckInTaskTemplateEntity> = emptyList(),
    val mealEntries: List<MealEntryEntity> = emptyList(),
    val mealCountsByDate: Map<LocalDate, Int> = emptyMap(),

    val questionBanks: List<QuestionBankSummary> = emptyList(),
    val currentFolderQuestionBanks: List<QuestionBankSummary> = emptyList(),
    val questionBankFolders: List<QuestionBankFolderEntity> = emptyList(),
    val allQuestionBankFolders: List<QuestionBankFolderEntity> = emptyList(),
    val questionFolderPath: List<QuestionBankFolderEntity> = emptyList(),
    val selectedQuestionFolderId: Long? = null,
    val selectedQuestionBankId: Long? = null,
    val practiceQuestions: List<QuestionWithProgress> = emptyList(),
    val wrongBookQuestions: List<QuestionWithProgress> = emptyList(),
    val questionImportMessage: String? = null,
    val questionLibraryMessage: String? = null,

    val selectedPlanStudyMinutes: Int = 0,

    val selectedStatsWeekStart: LocalDate = LocalDate.now()
        .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)),
    val selectedStatsRangeStart: LocalDate = LocalDate.now()
        .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)),
    val selectedStatsRangeEnd: LocalDate = LocalDate.now()
        .with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)),
    val statsPeriod: StatsPeriod = StatsPeriod.Week,

    val currentWeekStart: LocalDate = LocalDate.now()
        .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)),
    val weeklyMinutes: Int = 0,
    val completedThisWeek: Int = 0,
    val scheduledThisWeek: Int = 0,
    val postponedThisWeek: Int = 0,
    val estimatedThisWeek: Int = 0,
    val currentStreakDays: Int = 0,
    val dailyMinutes: List<DateMinutes> = emptyList(),
    val goalMinutes: List<GoalMinutes> = emptyList()
)
