/*
 * Wraps a view model as a (LocalDate, LocalDate) -> Unit callback that forwards a start date and
 * an end date to selectCustomStatsRange.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import java.time.LocalDate
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 2 matches the two LocalDate parameters listed in the descriptor.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SelectCustomStatsRangeRef(viewModel: StudyPlannerViewModel) : FunctionReferenceImpl(
    2,
    viewModel,
    StudyPlannerViewModel::class.java,
    "selectCustomStatsRange",
    "selectCustomStatsRange(Ljava/time/LocalDate;Ljava/time/LocalDate;)V",
    0
), (LocalDate, LocalDate) -> Unit {
    /**
     * The dates are passed in start, end order, and nothing here checks that start comes first.
     */
    override fun invoke(start: LocalDate, end: LocalDate) {
        (receiver as StudyPlannerViewModel).selectCustomStatsRange(start, end)
    }
}
