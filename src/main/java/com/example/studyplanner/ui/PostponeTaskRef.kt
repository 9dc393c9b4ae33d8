/*
 * Wraps a view model as a (StudyTaskEntity) -> Unit callback that forwards one task to
 * postponeTask.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * In order, the arguments give the arity, the bound view model, the owner class, the method name,
 * the JVM descriptor and the flags.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class PostponeTaskRef(viewModel: StudyPlannerViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    StudyPlannerViewModel::class.java,
    "postponeTask",
    "postponeTask(Lcom/example/studyplanner/data/model/StudyTaskEntity;)V",
    0
), (StudyTaskEntity) -> Unit {
    override fun invoke(task: StudyTaskEntity) {
        (receiver as StudyPlannerViewModel).postponeTask(task)
    }
}
