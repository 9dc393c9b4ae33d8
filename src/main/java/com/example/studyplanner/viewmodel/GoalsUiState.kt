/*
 * Gathers goal progress, tasks grouped by goal id, optional import previews and an import-running
 * flag into one immutable value.
 */
package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.importer.GoalTaskImportPayload
import com.example.studyplanner.data.model.GoalProgress
import com.example.studyplanner.data.model.StudyTaskEntity

/**
 * Every field has a default, so GoalsUiState() gives an empty state with both previews null and no
 * import running.
 */
data class GoalsUiState(
    val goalProgress: List<GoalProgress> = emptyList(),
    val tasksByGoalId: Map<Long, List<StudyTaskEntity>> = emptyMap(),
    val importPreview: GoalTaskImportPayload? = null,
    val fileMergePreview: GoalFileMergePreview? = null,
    val importInProgress: Boolean = false,
)
