/*
 * Wraps a view model as a (List<StudyTaskEntity>) -> Unit callback that postpones several tasks in
 * one call through postponeTasks.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class PostponeTasksRef(viewModel: StudyPlannerViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    StudyPlannerViewModel::class.java,
    "postponeTasks",
    "postponeTasks(Ljava/util/List;)V",
    0
), (List<StudyTaskEntity>) -> Unit {
    /**
     * Whatever list the caller supplies, including an empty one, is passed to postponeTasks as it
     * is.
     */
    override fun invoke(tasks: List<StudyTaskEntity>) {
        (receiver as StudyPlannerViewModel).postponeTasks(tasks)
    }
}
