/*
 * Reads a picked goal-task file as text and passes it to the view model to prepare an import; a
 * read failure goes to its error handler, with fallback text if there is no message.
 */
package com.example.studyplanner.ui

import android.content.Context
import android.net.Uri
import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal suspend fun importGoalTasksFlow(
    viewModel: StudyPlannerViewModel,
    context: Context,
    uri: Uri
) {
    val readResult = runCatching { context.readGoalTaskImportText(uri) }
    readResult.getOrNull()?.let { plainText ->
        viewModel.prepareGoalTaskImport(plainText)
    }
    readResult.exceptionOrNull()?.let { throwable ->
        viewModel.showGoalTaskImportError(throwable.message ?: "无法读取所选文件")
    }
}
