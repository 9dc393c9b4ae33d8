/*
 * Bundles a goal id with a list of study task entities as one value.
 */
package com.example.studyplanner.data.repository

import com.example.studyplanner.data.model.StudyTaskEntity

data class GoalTaskImportResult(
    val goalId: Long,
    val tasks: List<StudyTaskEntity>
)
