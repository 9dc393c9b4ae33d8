/*
 * Wraps a view model as a (Long) -> Unit callback that resets the progress of one question bank,
 * chosen by its id, through resetQuestionBankProgress.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor "(J)V" shows that the target method takes the id as a primitive long.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ResetQuestionBankProgressRef(viewModel: StudyPlannerViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    StudyPlannerViewModel::class.java,
    "resetQuestionBankProgress",
    "resetQuestionBankProgress(J)V",
    0
), (Long) -> Unit {
    override fun invoke(bankId: Long) {
        (receiver as StudyPlannerViewModel).resetQuestionBankProgress(bankId)
    }
}
