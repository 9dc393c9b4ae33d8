/*
 * Reads a picked goal-task file as text and asks the view model to prepare merging it into
 * targetGoal; a read failure goes to the merge error handler.
 */
package com.example.studyplanner.ui

import android.content.Context
import android.net.Uri
import com.example.studyplanner.data.model.GoalEntity
import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal suspend fun mergeGoalTasksFlow(
    context: Context,
    uri: Uri,
    viewModel: StudyPlannerViewModel,
    targetGoal: GoalEntity
) {
    val importTextResult = runCatching {
        context.readGoalTaskImportText(uri)
    }
    // Only the read is guarded, so errors from prepareGoalTaskMerge propagate to the caller.
    importTextResult.getOrNull()?.let { importText ->
        viewModel.prepareGoalTaskMerge(targetGoal, importText)
    }
    importTextResult.exceptionOrNull()?.let { throwable ->
        viewModel.showGoalTaskMergeError(throwable.message ?: "无法读取所选文件")
    }
}
