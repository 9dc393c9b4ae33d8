/*
 * Wraps the view model as a no-argument function whose every call runs selectPreviousPlanDate.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal class SelectPreviousPlanDate(
    private val viewModel: StudyPlannerViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.selectPreviousPlanDate()
    }
}
