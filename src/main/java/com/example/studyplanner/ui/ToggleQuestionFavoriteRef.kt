/*
 * Wraps a view model as a (QuestionWithProgress) -> Unit callback. Each call hands the tapped
 * question to toggleQuestionFavorite on that view model.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.data.model.QuestionWithProgress
import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The name and the descriptor must match the view model's method, or reflective lookups on this
 * reference will not resolve.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ToggleQuestionFavoriteRef(viewModel: StudyPlannerViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    StudyPlannerViewModel::class.java,
    "toggleQuestionFavorite",
    "toggleQuestionFavorite(Lcom/example/studyplanner/data/model/QuestionWithProgress;)V",
    0
), (QuestionWithProgress) -> Unit {
    /**
     * The whole QuestionWithProgress is passed on, not only an id.
     */
    override fun invoke(question: QuestionWithProgress) {
        (receiver as StudyPlannerViewModel).toggleQuestionFavorite(question)
    }
}
