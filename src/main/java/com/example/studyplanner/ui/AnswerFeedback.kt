/*
 * Records, for one question id, whether a chosen answer set was judged correct.
 */
package com.example.studyplanner.ui

data class AnswerFeedback(
    val questionId: Long,
    val isCorrect: Boolean,
    val selectedAnswers: Set<Int>
)
