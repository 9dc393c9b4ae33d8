/*
 * Merges ten upstream flows into one stream of QuizStateParts, reading each value by its position:
 * banks, folder banks, folders, all folders, folder id, bank id, practice questions, wrong-book
 * questions, import message, library message. Each collection runs combine, so nothing is emitted
 * until every flow has produced a value, and after that any new value rebuilds the whole parts
 * object. The folder path is derived from all folders and the folder id, and a bank id survives
 * only while it is in the bank list.
 */
package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.QuestionBankFolderEntity
import com.example.studyplanner.data.model.QuestionBankSummary
import com.example.studyplanner.data.model.QuestionWithProgress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine

internal class QuizStateCombinedFlow(
    private val flows: Array<Flow<Any?>>
) : Flow<QuizStateParts> {
    override suspend fun collect(collector: FlowCollector<QuizStateParts>) {
        // The array must hold at least ten flows in this order; a value of the wrong type fails
        // its cast at runtime.
        combine(*flows) { values ->
            @Suppress("UNCHECKED_CAST")
            val banks = values[0] as List<QuestionBankSummary>
            @Suppress("UNCHECKED_CAST")
            val folderBanks = values[1] as List<QuestionBankSummary>
            @Suppress("UNCHECKED_CAST")
            val folders = values[2] as List<QuestionBankFolderEntity>
            @Suppress("UNCHECKED_CAST")
            val allFolders = values[3] as List<QuestionBankFolderEntity>
            // Null ids pass through unchanged, and a null bankId stays null without scanning the
            // bank list.
            val folderId = values[4] as Long?
            val bankId = values[5] as Long?
            @Suppress("UNCHECKED_CAST")
            val practice = values[6] as List<QuestionWithProgress>
            @Suppress("UNCHECKED_CAST")
            val wrong = values[7] as List<QuestionWithProgress>
            val importMessage = values[8] as String?
            val libraryMessage = values[9] as String?
            QuizStateParts(
                questionBanks = banks,
                currentFolderQuestionBanks = folderBanks,
                questionBankFolders = folders,
                allQuestionBankFolders = allFolders,
                selectedQuestionFolderId = folderId,
                questionFolderPath = buildQuestionFolderPath(allFolders, folderId),
                // 选中的题库不在题库列表中时清除选择
                selectedQuestionBankId = bankId?.takeIf { selected -> banks.any { it.id == selected } },
                practiceQuestions = practice,
                wrongBookQuestions = wrong,
                importMessage = importMessage,
                libraryMessage = libraryMessage
            )
        }.collect(collector)
    }
}
