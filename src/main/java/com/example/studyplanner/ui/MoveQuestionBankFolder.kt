/*
 * Adapts the view model into a two-argument callback that hands the folder id and nullable target
 * parent id to moveQuestionBankFolder unchanged.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal class MoveQuestionBankFolder(
    private val viewModel: StudyPlannerViewModel,
) : (Long, Long?) -> Unit {
    override fun invoke(folderId: Long, targetParentId: Long?) {
        viewModel.moveQuestionBankFolder(folderId, targetParentId)
    }
}
