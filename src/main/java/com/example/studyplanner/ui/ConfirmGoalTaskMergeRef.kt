/*
 * Wraps a view model as a (String) -> Unit callback that forwards a goal title to
 * confirmGoalTaskMerge.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ConfirmGoalTaskMergeRef(viewModel: StudyPlannerViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    StudyPlannerViewModel::class.java,
    "confirmGoalTaskMerge",
    "confirmGoalTaskMerge(Ljava/lang/String;)V",
    0
), (String) -> Unit {
    /**
     * The title reaches the view model unchanged: nothing here trims it or checks whether it is
     * empty.
     */
    override fun invoke(goalTitle: String) {
        (receiver as StudyPlannerViewModel).confirmGoalTaskMerge(goalTitle)
    }
}
