/*
 * Wraps a view model as a (StudyTaskEntity) -> Unit callback that forwards a task to
 * unarchiveTask.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class UnarchiveTaskRef(viewModel: StudyPlannerViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    StudyPlannerViewModel::class.java,
    "unarchiveTask",
    "unarchiveTask(Lcom/example/studyplanner/data/model/StudyTaskEntity;)V",
    0
), (StudyTaskEntity) -> Unit {
    /**
     * receiver is the view model given to the constructor, so the call goes to that bound
     * instance.
     */
    override fun invoke(task: StudyTaskEntity) {
        (receiver as StudyPlannerViewModel).unarchiveTask(task)
    }
}
