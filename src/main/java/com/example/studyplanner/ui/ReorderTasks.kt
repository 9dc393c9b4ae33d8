/*
 * Adapts the view model into a function that hands each task list to reorderTasks. The list is
 * passed unchanged, in the order given.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal class ReorderTasks(
    private val viewModel: StudyPlannerViewModel
) : (List<StudyTaskEntity>) -> Unit {
    override fun invoke(tasks: List<StudyTaskEntity>) {
        viewModel.reorderTasks(tasks)
    }
}
