/*
 * Wraps a view model as a (StudyTaskEntity) -> Unit callback that passes a task to restoreTask.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class RestoreTaskRef(viewModel: StudyPlannerViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    StudyPlannerViewModel::class.java,
    "restoreTask",
    "restoreTask(Lcom/example/studyplanner/data/model/StudyTaskEntity;)V",
    0
), (StudyTaskEntity) -> Unit {
    /**
     * Casting receiver back to the view model type lets the call reach the instance bound when
     * this object was built.
     */
    override fun invoke(task: StudyTaskEntity) {
        (receiver as StudyPlannerViewModel).restoreTask(task)
    }
}
