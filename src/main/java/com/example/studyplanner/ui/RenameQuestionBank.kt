/*
 * Wraps the view model as a two-argument callback, passing the bank id and new name unchanged to
 * renameQuestionBank.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal class RenameQuestionBank(
    private val viewModel: StudyPlannerViewModel,
) : (Long, String) -> Unit {
    override fun invoke(bankId: Long, name: String) {
        viewModel.renameQuestionBank(bankId, name)
    }
}
