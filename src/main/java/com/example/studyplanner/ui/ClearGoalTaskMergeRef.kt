/*
 * Wraps a view model as a no-argument callback that calls clearGoalTaskMerge on it.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 0 and the descriptor "()V" describe a method that takes no parameters and returns nothing.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ClearGoalTaskMergeRef(viewModel: StudyPlannerViewModel) : FunctionReferenceImpl(
    0,
    viewModel,
    StudyPlannerViewModel::class.java,
    "clearGoalTaskMerge",
    "clearGoalTaskMerge()V",
    0
), () -> Unit {
    override fun invoke() {
        (receiver as StudyPlannerViewModel).clearGoalTaskMerge()
    }
}
