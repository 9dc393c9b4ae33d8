/*
 * Turns four Compose state holders into a Long callback that calls
 * toggleQuestionLibraryFolderSelection with those holders and the given folder id. Because it
 * keeps the caller's own MutableState instances rather than copies, any update that function makes
 * is visible to all composables reading those holders.
 */
package com.example.studyplanner.ui

import androidx.compose.runtime.MutableState

internal class ToggleQuestionLibraryFolderSelection(
    private val questionLibrarySelectionMode: MutableState<Boolean>,
    private val showQuestionLibraryBatchMoveDialog: MutableState<Boolean>,
    private val showQuestionLibraryBatchDeleteDialog: MutableState<Boolean>,
    private val selectedQuestionLibraryFolderIds: MutableState<Set<Long>>,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        toggleQuestionLibraryFolderSelection(
            questionLibrarySelectionMode = questionLibrarySelectionMode,
            showQuestionLibraryBatchMoveDialog = showQuestionLibraryBatchMoveDialog,
            showQuestionLibraryBatchDeleteDialog = showQuestionLibraryBatchDeleteDialog,
            selectedQuestionLibraryFolderIds = selectedQuestionLibraryFolderIds,
            id = id,
        )
    }
}
