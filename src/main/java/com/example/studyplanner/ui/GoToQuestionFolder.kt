/*
 * Wraps the view model as a nullable-Long callback, passing the folder id, null included, straight
 * to goToQuestionFolder.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal class GoToQuestionFolder(
    private val viewModel: StudyPlannerViewModel,
) : (Long?) -> Unit {
    override fun invoke(folderId: Long?) {
        viewModel.goToQuestionFolder(folderId)
    }
}
