/*
 * Wraps a view model as a (StatsPeriod) -> Unit callback that forwards the chosen period to
 * selectStatsPeriod.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StatsPeriod
import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor names the StatsPeriod type from the viewmodel package as the only parameter,
 * matching arity 1.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class SelectStatsPeriodRef(viewModel: StudyPlannerViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    StudyPlannerViewModel::class.java,
    "selectStatsPeriod",
    "selectStatsPeriod(Lcom/example/studyplanner/viewmodel/StatsPeriod;)V",
    0
), (StatsPeriod) -> Unit {
    /**
     * The period value is passed straight through without any checks.
     */
    override fun invoke(period: StatsPeriod) {
        (receiver as StudyPlannerViewModel).selectStatsPeriod(period)
    }
}
