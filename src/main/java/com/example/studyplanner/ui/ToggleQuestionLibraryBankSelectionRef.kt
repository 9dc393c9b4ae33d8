/*
 * Binds four Compose state holders to the helper toggleQuestionLibraryBankSelection, which gives a
 * (Long) -> Unit callback where only the bank id changes from call to call. The holders are kept,
 * not their values, so each call reads and writes whatever those shared states hold at that
 * moment.
 */
package com.example.studyplanner.ui

import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * No bound receiver is passed, so the reference points at a plain function. The descriptor lists
 * the four states and then a long, in the same order the arguments are forwarded.
 */
@Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
internal class ToggleQuestionLibraryBankSelectionRef(
    private val questionLibrarySelectionMode: MutableState<Boolean>,
    private val showQuestionLibraryBatchMoveDialog: MutableState<Boolean>,
    private val showQuestionLibraryBatchDeleteDialog: MutableState<Boolean>,
    private val selectedQuestionLibraryBankIds: MutableState<Set<Long>>
) : FunctionReferenceImpl(
    1,
    Intrinsics.Kotlin::class.java,
    "toggleQuestionLibraryBankSelection",
    "toggleQuestionLibraryBankSelection(Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;J)V",
    0
), (Long) -> Unit {
    override fun invoke(bankId: Long) {
        // Top-level helper in QuestionBankScreen.kt
        toggleQuestionLibraryBankSelection(questionLibrarySelectionMode, showQuestionLibraryBatchMoveDialog, showQuestionLibraryBatchDeleteDialog, selectedQuestionLibraryBankIds, bankId)
    }
}
