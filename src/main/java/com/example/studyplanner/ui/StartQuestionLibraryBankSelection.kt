/*
 * Packages four Compose state holders into a Long callback that calls the top-level
 * startQuestionLibraryBankSelection function with them and the given bank id. The holders are the
 * ones passed in at construction, not copies, so whatever that function writes to them is seen by
 * every composable reading the same holders.
 */
package com.example.studyplanner.ui

import androidx.compose.runtime.MutableState

internal class StartQuestionLibraryBankSelection(
    private val questionLibrarySelectionMode: MutableState<Boolean>,
    private val showQuestionLibraryBatchMoveDialog: MutableState<Boolean>,
    private val showQuestionLibraryBatchDeleteDialog: MutableState<Boolean>,
    private val selectedQuestionLibraryBankIds: MutableState<Set<Long>>,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        startQuestionLibraryBankSelection(
            questionLibrarySelectionMode = questionLibrarySelectionMode,
            showQuestionLibraryBatchMoveDialog = showQuestionLibraryBatchMoveDialog,
            showQuestionLibraryBatchDeleteDialog = showQuestionLibraryBatchDeleteDialog,
            selectedQuestionLibraryBankIds = selectedQuestionLibraryBankIds,
            id = id,
        )
    }
}
