/*
 * Wraps the view model as a String callback that forwards the given message text to
 * showQuestionImportError unchanged.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal class ShowQuestionImportError(
    private val viewModel: StudyPlannerViewModel,
) : (String) -> Unit {
    override fun invoke(message: String) {
        viewModel.showQuestionImportError(message)
    }
}
