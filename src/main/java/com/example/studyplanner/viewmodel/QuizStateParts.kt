package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.QuestionBankFolderEntity
import com.example.studyplanner.data.model.QuestionBankSummary
import com.example.studyplanner.data.model.QuestionWithProgress

/**
 * Its fields match QuestionBankUiState in name, type and default, except
 * that importMessage and libraryMessage stand where questionImportMessage and
 * questionLibraryMessage do.
 */
internal data class QuizStateParts(
    val questionBanks: List<QuestionBankSummary> = emptyList(),
    val currentFolderQuestionBanks: List<QuestionBankSummary> = emptyList(),
    val questionBankFolders: List<QuestionBankFolderEntity> = emptyList(),
    val allQuestionBankFolders: List<QuestionBankFolderEntity> = emptyList(),
    val questionFolderPath: List<QuestionBankFolderEntity> = emptyList(),
    val selectedQuestionFolderId: Long? = null,
    val selectedQuestionBankId: Long? = null,
    val practiceQuestions: List<QuestionWithProgress> = emptyList(),
    val wrongBookQuestions: List<QuestionWithProgress> = emptyList(),
    val importMessage: String? = null,
    val libraryMessage: String? = null
)
