/*
 * Holds one question of a bank together with its answering and review progress in a single
 * immutable value.
 */
package com.example.studyplanner.data.model

/**
 * Options and answers stay as JSON text, and every progress field is nullable, so readers must
 * handle null.
 */
data class QuestionWithProgress(
    val id: Long,
    val bankId: Long,
    val type: QuestionType,
    val prompt: String,
    val optionsJson: String,
    val answersJson: String,
    val explanation: String,
    val sortOrder: Int,
    val attempts: Int?,
    val correctCount: Int?,
    val wrongCount: Int?,
    val lastAnsweredAt: Long?,
    val inWrongBook: Boolean?,
    val favorite: Boolean?,
    val nextReviewAt: Long?,
    val intervalDays: Int?
)
