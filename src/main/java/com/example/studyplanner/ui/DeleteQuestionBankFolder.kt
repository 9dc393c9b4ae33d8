/*
 * Wraps the view model as a Long callback that passes the folder id unchanged to
 * deleteQuestionBankFolder on each invocation.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal class DeleteQuestionBankFolder(
    private val viewModel: StudyPlannerViewModel,
) : (Long) -> Unit {
    override fun invoke(folderId: Long) {
        viewModel.deleteQuestionBankFolder(folderId)
    }
}
