/*
 * Wraps the view model as a one-argument String callback that passes the given name straight to
 * createQuestionBankFolder.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal class CreateQuestionBankFolder(
    private val viewModel: StudyPlannerViewModel,
) : (String) -> Unit {
    override fun invoke(name: String) {
        viewModel.createQuestionBankFolder(name)
    }
}
