/*
 * Wraps a view model as a (List<StudyTaskEntity>) -> Unit callback that passes a batch of tasks to
 * completeTasks.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor names java.util.List and not the element type, because the element type is erased
 * on the JVM.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class CompleteTasksRef(viewModel: StudyPlannerViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    StudyPlannerViewModel::class.java,
    "completeTasks",
    "completeTasks(Ljava/util/List;)V",
    0
), (List<StudyTaskEntity>) -> Unit {
    override fun invoke(tasks: List<StudyTaskEntity>) {
        (receiver as StudyPlannerViewModel).completeTasks(tasks)
    }
}
