/*
 * Wraps the view model as a no-argument function whose every call runs clearQuestionImportMessage.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal class ClearQuestionImportMessage(
    private val viewModel: StudyPlannerViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearQuestionImportMessage()
    }
}
