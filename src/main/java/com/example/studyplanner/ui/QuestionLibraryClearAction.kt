/*
 * Wraps clearQuestionLibrarySelection in a no-argument callback bound to the question library's
 * selection-mode, selected-id and batch-dialog state holders.
 */
package com.example.studyplanner.ui

import androidx.compose.runtime.MutableState

/**
 * The MutableState holders are captured rather than read here, so each call resets whatever they
 * hold at that moment; pass the same instances the screen observes.
 */
internal fun questionLibraryClearAction(
    questionLibrarySelectionMode: MutableState<Boolean>,
    selectedQuestionLibraryBankIds: MutableState<Set<Long>>,
    selectedQuestionLibraryFolderIds: MutableState<Set<Long>>,
    showQuestionLibraryBatchMoveDialog: MutableState<Boolean>,
    showQuestionLibraryBatchDeleteDialog: MutableState<Boolean>
): () -> Unit = {
    clearQuestionLibrarySelection(
        questionLibrarySelectionMode = questionLibrarySelectionMode,
        selectedQuestionLibraryBankIds = selectedQuestionLibraryBankIds,
        selectedQuestionLibraryFolderIds = selectedQuestionLibraryFolderIds,
        showQuestionLibraryBatchMoveDialog = showQuestionLibraryBatchMoveDialog,
        showQuestionLibraryBatchDeleteDialog = showQuestionLibraryBatchDeleteDialog
    )
}
