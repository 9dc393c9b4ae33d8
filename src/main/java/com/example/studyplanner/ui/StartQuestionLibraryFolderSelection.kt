/*
 * Binds four Compose state holders into a Long callback that, for each folder id it receives,
 * calls startQuestionLibraryFolderSelection with those holders by name. It holds the caller's
 * MutableState objects themselves, so any value the function sets on them reaches the composables
 * that read those same holders.
 */
package com.example.studyplanner.ui

import androidx.compose.runtime.MutableState

internal class StartQuestionLibraryFolderSelection(
    private val questionLibrarySelectionMode: MutableState<Boolean>,
    private val showQuestionLibraryBatchMoveDialog: MutableState<Boolean>,
    private val showQuestionLibraryBatchDeleteDialog: MutableState<Boolean>,
    private val selectedQuestionLibraryFolderIds: MutableState<Set<Long>>,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        startQuestionLibraryFolderSelection(
            questionLibrarySelectionMode = questionLibrarySelectionMode,
            showQuestionLibraryBatchMoveDialog = showQuestionLibraryBatchMoveDialog,
            showQuestionLibraryBatchDeleteDialog = showQuestionLibraryBatchDeleteDialog,
            selectedQuestionLibraryFolderIds = selectedQuestionLibraryFolderIds,
            id = id,
        )
    }
}
