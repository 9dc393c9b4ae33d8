/*
 * Adapts the view model into a one-argument function. Each call passes the given question straight
 * to markQuestionMastered and adds no logic of its own.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.data.model.QuestionWithProgress
import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal class MarkQuestionMastered(
    private val viewModel: StudyPlannerViewModel
) : (QuestionWithProgress) -> Unit {
    override fun invoke(question: QuestionWithProgress) {
        viewModel.markQuestionMastered(question)
    }
}
