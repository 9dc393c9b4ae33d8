/*
 * Carries one question's type, prompt, explanation, and its option and answer text as raw strings.
 */
package com.example.studyplanner.data.repository

import com.example.studyplanner.data.model.QuestionType

data class QuestionImportItem(
    val type: QuestionType,
    val prompt: String,
    val optionsJson: String,
    val answersJson: String,
    val explanation: String
)
