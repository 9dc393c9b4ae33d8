/*
 * Wraps a view model as a (StudyTaskEntity) -> Unit callback that sends a task to unarchiveTask.
 * UnarchiveTaskRef builds an identical reference with the same name and descriptor.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class UnarchiveTaskActionRef(viewModel: StudyPlannerViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    StudyPlannerViewModel::class.java,
    "unarchiveTask",
    "unarchiveTask(Lcom/example/studyplanner/data/model/StudyTaskEntity;)V",
    0
), (StudyTaskEntity) -> Unit {
    /**
     * receiver is the view model passed in, so the cast and the call both target that instance.
     */
    override fun invoke(task: StudyTaskEntity) {
        (receiver as StudyPlannerViewModel).unarchiveTask(task)
    }
}
