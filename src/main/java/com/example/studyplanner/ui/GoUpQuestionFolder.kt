/*
 * Adapts the view model into a no-argument callback that calls goUpQuestionFolder each time it is
 * invoked.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal class GoUpQuestionFolder(
    private val viewModel: StudyPlannerViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.goUpQuestionFolder()
    }
}
