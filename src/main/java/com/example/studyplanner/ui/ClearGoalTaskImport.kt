/*
 * Wraps the view model as a no-argument function whose every call runs clearGoalTaskImport.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal class ClearGoalTaskImport(
    private val viewModel: StudyPlannerViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearGoalTaskImport()
    }
}
