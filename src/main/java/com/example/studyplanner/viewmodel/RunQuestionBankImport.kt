/*
 * Parses question-bank JSON off the main thread, imports it into the selected folder and reports
 * the outcome through questionImportMessage; thrown errors become a message rather than
 * propagating.
 */
package com.example.studyplanner.viewmodel

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun StudyPlannerViewModel.runQuestionBankImport(jsonText: String) {
    runCatching {
        // The limit counts UTF-8 bytes, 10,485,760, and going over it throws inside runCatching.
        require(jsonText.toByteArray().size <= 10 * 1024 * 1024) { "题库内容不能超过 10 MB" }
        val bank = withContext(Dispatchers.Default) { parseQuestionBankPayload(jsonText) }
        repository.importQuestionBank(bank.name, bank.description, bank.questions, selectedQuestionFolderId.value).let { id ->
            bank to id
        }
    }.onSuccess { (bank, id) ->
        if (id > 0) {
            selectedQuestionBankId.value = id
            questionImportMessage.value = "已导入“${bank.name}”，共 ${bank.questions.size} 道题。"
        } else {
            questionImportMessage.value = "导入失败：题库名称或题目不能为空"
        }
    }.onFailure { error ->
        questionImportMessage.value = "导入失败：${error.message ?: "题库 JSON 格式不正确"}"
    }
}
