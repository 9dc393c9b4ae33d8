/*
 * Question row tied to a bank by bankId, with its options and answers kept as serialized JSON
 * strings.
 */
package com.example.studyplanner.data.model

data class QuestionEntity(
    val id: Long = 0,
    val bankId: Long,
    val type: QuestionType,
    val prompt: String,
    val optionsJson: String,
    val answersJson: String,
    val explanation: String = "",
    val sortOrder: Int
)
