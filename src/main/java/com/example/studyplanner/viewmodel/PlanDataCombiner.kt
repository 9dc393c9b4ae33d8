package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.DateCount
import com.example.studyplanner.data.model.StudyTaskEntity
import java.time.LocalDate

/**
 * If two counts share a date, the later count overwrites the earlier one.
 */
internal fun combinePlanData(
    tasks: List<StudyTaskEntity>,
    taskCounts: List<DateCount>
): Pair<List<StudyTaskEntity>, Map<LocalDate, Int>> =
    tasks to taskCounts.associate { it.date to it.count }
