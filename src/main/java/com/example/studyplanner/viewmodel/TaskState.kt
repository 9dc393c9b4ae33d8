/*
 * Builds the first StudyUiState in the view model's combine chain from five inputs. The date pair,
 * the stats selection, the goal pair and the plan pair are spread into named fields; every other
 * StudyUiState field keeps its default, to be filled by later stages.
 */
package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.GoalEntity
import com.example.studyplanner.data.model.GoalProgress
import com.example.studyplanner.data.model.StudyTaskEntity
import java.time.LocalDate

/**
 * Fields are taken by pair position: dates is (today, plan date), goalData is (goals, progress)
 * and planData is (planTasks, counts by date). Swapping the halves of a pair would still compile.
 */
internal fun taskState(
    dates: Pair<LocalDate, LocalDate>,
    statsSelection: StatsSelection,
    goalData: Pair<List<GoalEntity>, List<GoalProgress>>,
    planData: Pair<List<StudyTaskEntity>, Map<LocalDate, Int>>,
    allTasks: List<StudyTaskEntity>,
) = StudyUiState(
    today = dates.first,
    selectedPlanDate = dates.second,
    currentWeekStart = statsSelection.currentWeekStart,
    selectedStatsWeekStart = statsSelection.anchor,
    selectedStatsRangeStart = statsSelection.range.start,
    selectedStatsRangeEnd = statsSelection.range.end,
    statsPeriod = statsSelection.period,
    goals = goalData.first,
    goalProgress = goalData.second,
    planTasks = planData.first,
    planTaskCountsByDate = planData.second,
    allTasks = allTasks,
)
