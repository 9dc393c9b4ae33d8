/*
 * Wraps a view model as a (StudyTaskEntity) -> Unit callback that asks it to copy the given task
 * through duplicateTask.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class DuplicateTaskRef(viewModel: StudyPlannerViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    StudyPlannerViewModel::class.java,
    "duplicateTask",
    "duplicateTask(Lcom/example/studyplanner/data/model/StudyTaskEntity;)V",
    0
), (StudyTaskEntity) -> Unit {
    /**
     * receiver holds the view model given to the constructor, so the cast matches it and the call
     * reaches that instance.
     */
    override fun invoke(task: StudyTaskEntity) {
        (receiver as StudyPlannerViewModel).duplicateTask(task)
    }
}
