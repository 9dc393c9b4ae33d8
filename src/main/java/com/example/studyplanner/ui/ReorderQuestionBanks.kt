/*
 * Adapts the view model into a callback taking a list of bank summaries and passes that list, in
 * its given order, unchanged to reorderQuestionBanks.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.data.model.QuestionBankSummary
import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal class ReorderQuestionBanks(
    private val viewModel: StudyPlannerViewModel,
) : (List<QuestionBankSummary>) -> Unit {
    override fun invoke(orderedBanks: List<QuestionBankSummary>) {
        viewModel.reorderQuestionBanks(orderedBanks)
    }
}
