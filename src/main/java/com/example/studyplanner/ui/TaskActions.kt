/*
 * Bundles the per-task callbacks a task card can fire, one handler per action, each receiving the
 * affected StudyTaskEntity so callers pass one object instead of nine lambdas.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.data.model.StudyTaskEntity

internal data class TaskActions(
    val onComplete: (StudyTaskEntity) -> Unit,
    val onPomodoro: (StudyTaskEntity) -> Unit,
    val onEdit: (StudyTaskEntity) -> Unit,
    val onDelete: (StudyTaskEntity) -> Unit,
    val onPostpone: (StudyTaskEntity) -> Unit,
    val onRestore: (StudyTaskEntity) -> Unit,
    val onDuplicate: (StudyTaskEntity) -> Unit,
    val onArchive: (StudyTaskEntity) -> Unit,
    val onUnarchive: (StudyTaskEntity) -> Unit,
)
