/*
 * Wraps a view model as a (List<StudyTaskEntity>) -> Unit callback that hands a whole list of
 * tasks to archiveTasks in one call.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ArchiveTasksRef(viewModel: StudyPlannerViewModel) : FunctionReferenceImpl(
    1,
    viewModel,
    StudyPlannerViewModel::class.java,
    "archiveTasks",
    "archiveTasks(Ljava/util/List;)V",
    0
), (List<StudyTaskEntity>) -> Unit {
    /**
     * The list is passed on as given, so an empty list still reaches archiveTasks.
     */
    override fun invoke(tasks: List<StudyTaskEntity>) {
        (receiver as StudyPlannerViewModel).archiveTasks(tasks)
    }
}
