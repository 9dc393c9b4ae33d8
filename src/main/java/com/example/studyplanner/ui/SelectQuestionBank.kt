/*
 * Forwards a nullable bank id to selectQuestionBank. A null id is passed through without any check
 * here.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal class SelectQuestionBank(
    private val viewModel: StudyPlannerViewModel
) : (Long?) -> Unit {
    override fun invoke(bankId: Long?) {
        viewModel.selectQuestionBank(bankId)
    }
}
