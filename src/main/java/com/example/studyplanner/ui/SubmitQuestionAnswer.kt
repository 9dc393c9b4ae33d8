/*
 * Adapts the view model into a two-argument function. Each call hands the question and the set of
 * selected option integers to submitQuestionAnswer, unchanged.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.data.model.QuestionWithProgress
import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal class SubmitQuestionAnswer(
    private val viewModel: StudyPlannerViewModel
) : (QuestionWithProgress, Set<Int>) -> Unit {
    override fun invoke(question: QuestionWithProgress, selectedOptions: Set<Int>) {
        viewModel.submitQuestionAnswer(question, selectedOptions)
    }
}
