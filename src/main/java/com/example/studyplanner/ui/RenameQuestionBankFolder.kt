/*
 * Adapts the view model into a two-argument callback that forwards the folder id and the new name
 * unchanged to renameQuestionBankFolder.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal class RenameQuestionBankFolder(
    private val viewModel: StudyPlannerViewModel,
) : (Long, String) -> Unit {
    override fun invoke(folderId: Long, name: String) {
        viewModel.renameQuestionBankFolder(folderId, name)
    }
}
