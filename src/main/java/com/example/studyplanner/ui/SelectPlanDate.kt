/*
 * Adapts the view model into a function that passes each LocalDate it receives to selectPlanDate,
 * unchanged.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import java.time.LocalDate

internal class SelectPlanDate(
    private val viewModel: StudyPlannerViewModel
) : (LocalDate) -> Unit {
    override fun invoke(date: LocalDate) {
        viewModel.selectPlanDate(date)
    }
}
