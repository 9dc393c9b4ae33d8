/*
 * Wraps the view model as a no-argument function whose every call runs selectPreviousMealDate.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal class SelectPreviousMealDate(
    private val viewModel: StudyPlannerViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.selectPreviousMealDate()
    }
}
