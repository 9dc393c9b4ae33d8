/*
 * Adapts the view model into a no-argument callback that, when invoked, calls its
 * clearQuestionLibraryMessage method.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal class ClearQuestionLibraryMessage(
    private val viewModel: StudyPlannerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.clearQuestionLibraryMessage()
    }
}
