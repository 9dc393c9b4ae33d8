/*
 * Result of parseQuestionBankJson: bank name, description and its questions ready for import.
 */
package com.example.studyplanner.data.importer

import com.example.studyplanner.data.repository.QuestionImportItem

data class ParsedQuestionBank(
    val name: String,
    val description: String,
    val questions: List<QuestionImportItem>
)
