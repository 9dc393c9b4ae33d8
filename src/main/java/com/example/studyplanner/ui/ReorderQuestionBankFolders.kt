/*
 * Wraps the view model as a callback taking a list of folder entities and hands that list, in the
 * order received, to reorderQuestionBankFolders without copying or checking it.
 */
package com.example.studyplanner.ui

import com.example.studyplanner.data.model.QuestionBankFolderEntity
import com.example.studyplanner.viewmodel.StudyPlannerViewModel

internal class ReorderQuestionBankFolders(
    private val viewModel: StudyPlannerViewModel,
) : (List<QuestionBankFolderEntity>) -> Unit {
    override fun invoke(orderedFolders: List<QuestionBankFolderEntity>) {
        viewModel.reorderQuestionBankFolders(orderedFolders)
    }
}
