/*
 * Wraps the view model as a two-argument callback, forwarding the bank id and the nullable target
 * folder id to moveQuestionBank.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal class MoveQuestionBank(
    private val viewModel: StudyPlannerViewModel,
) : (Long, Long?) -> Unit {
    override fun invoke(bankId: Long, targetFolderId: Long?) {
        viewModel.moveQuestionBank(bankId, targetFolderId)
    }
}
