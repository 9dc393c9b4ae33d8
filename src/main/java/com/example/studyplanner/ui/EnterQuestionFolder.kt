/*
 * Turns the view model into a Long callback that forwards the given id to enterQuestionFolder
 * unchanged.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal class EnterQuestionFolder(
    private val viewModel: StudyPlannerViewModel,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        viewModel.enterQuestionFolder(id)
    }
}
