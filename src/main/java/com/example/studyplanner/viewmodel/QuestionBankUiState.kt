/*
 * Holds, as one immutable value, the question bank lists, folder data and path, the selected
 * folder and bank ids, the practice and wrong-book question lists, and two optional messages.
 */
package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.QuestionBankFolderEntity
import com.example.studyplanner.data.model.QuestionBankSummary
import com.example.studyplanner.data.model.QuestionWithProgress

/**
 * Every field defaults to an empty list or null, so QuestionBankUiState() stands for nothing
 * loaded or selected, and the generated copy() can change single fields while keeping the rest.
 */
data class QuestionBankUiState(
    val questionBanks: List<QuestionBankSummary> = emptyList(),
    val currentFolderQuestionBanks: List<QuestionBankSummary> = emptyList(),
    val questionBankFolders: List<QuestionBankFolderEntity> = emptyList(),
    val allQuestionBankFolders: List<QuestionBankFolderEntity> = emptyList(),
    val questionFolderPath: List<QuestionBankFolderEntity> = emptyList(),
    val selectedQuestionFolderId: Long? = null,
    val selectedQuestionBankId: Long? = null,
    val practiceQuestions: List<QuestionWithProgress> = emptyList(),
    val wrongBookQuestions: List<QuestionWithProgress> = emptyList(),
    val questionImportMessage: String? = null,
    val questionLibraryMessage: String? = null
)
