/*
 * Per-question progress linked by questionId; counts and intervalDays default to zero, both flags
 * to false, and both timestamps to null.
 */
package com.example.studyplanner.data.model

data class QuestionProgressEntity(
    val id: Long = 0,
    val questionId: Long,
    val attempts: Int = 0,
    val correctCount: Int = 0,
    val wrongCount: Int = 0,
    val lastAnsweredAt: Long? = null,
    val inWrongBook: Boolean = false,
    val favorite: Boolean = false,
    val nextReviewAt: Long? = null,
    val intervalDays: Int = 0
)
