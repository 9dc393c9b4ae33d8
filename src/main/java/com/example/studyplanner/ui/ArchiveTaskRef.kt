/*
 * Wraps a view model as a (StudyTaskEntity) -> Unit callback. Each call archives the given task
 * through that view model's archiveTask.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The arguments are, in order: the arity, the bound view model, its class, the method name, the
 * JVM descriptor and the flags.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ArchiveTaskRef(viewModel: StudyPlannerViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    StudyPlannerViewModel::class.java,
    "archiveTask",
    "archiveTask(Lcom/example/studyplanner/data/model/StudyTaskEntity;)V",
    0
), (StudyTaskEntity) -> Unit {
    /**
     * receiver is the view model given to the constructor, so the cast matches it.
     */
    override fun invoke(task: StudyTaskEntity) {
        (receiver as StudyPlannerViewModel).archiveTask(task)
    }
}
