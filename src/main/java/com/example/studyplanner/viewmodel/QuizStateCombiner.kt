/*
 * Copies each quiz field onto an existing StudyUiState and leaves all other fields as they were;
 * the two messages land in questionImportMessage and questionLibraryMessage. copy returns a new
 * state, so the input is not modified.
 */
package com.example.studyplanner.viewmodel

internal fun combineQuizState(
    state: StudyUiState,
    quiz: QuizStateParts
): StudyUiState =
    state.copy(
        questionBanks = quiz.questionBanks,
        currentFolderQuestionBanks = quiz.currentFolderQuestionBanks,
        questionBankFolders = quiz.questionBankFolders,
        allQuestionBankFolders = quiz.allQuestionBankFolders,
        questionFolderPath = quiz.questionFolderPath,
        selectedQuestionFolderId = quiz.selectedQuestionFolderId,
        selectedQuestionBankId = quiz.selectedQuestionBankId,
        practiceQuestions = quiz.practiceQuestions,
        wrongBookQuestions = quiz.wrongBookQuestions,
        questionImportMessage = quiz.importMessage,
        questionLibraryMessage = quiz.libraryMessage
    )
