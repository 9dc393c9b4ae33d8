/*
 * Immutable bank summary that carries its question count and wrong count as plain values, not
 * computed here.
 */
package com.example.studyplanner.data.model

data class QuestionBankSummary(
    val id: Long,
    val name: String,
    val description: String,
    val questionCount: Int,
    val folderId: Long?,
    val sortOrder: Int?,
    val createdAt: Long,
    val wrongCount: Int
)
