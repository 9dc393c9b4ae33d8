/*
 * Immutable pairing of selected answer numbers with optional feedback, both empty by default.
 */
package com.example.studyplanner.ui

data class AnswerDraft(
    val selectedAnswers: Set<Int> = emptySet(),
    val feedback: AnswerFeedback? = null
)
