/*
 * Pairs a target goal with an import payload as one immutable value.
 */
package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.importer.GoalTaskImportPayload
import com.example.studyplanner.data.model.GoalEntity

data class GoalFileMergePreview(
    val targetGoal: GoalEntity,
    val payload: GoalTaskImportPayload,
)
