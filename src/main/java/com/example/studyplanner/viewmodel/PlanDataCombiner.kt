package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.DateCount
import com.example.studyplanner.data.model.StudyTaskEntity
import java.time.LocalDate

/**
 * If two summaries share a date, the later count overwrites the earlier one.
 */
internal fun combinePlanData(
    undoneTasks: List<StudyTaskEntity>,
    completedSummaries: List<DateCount>
): Pair<List<StudyTaskEntity>, Map<LocalDate, Int>> =
    undoneTasks to completedSummaries.associate { it.date to it.count }
