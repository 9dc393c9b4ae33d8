/*
 * Immutable question bank record with a required question count, optional folder and sort order,
 * and a creation time read from the clock.
 */
package com.example.studyplanner.data.model

data class QuestionBankEntity(
    val id: Long = 0,
    val name: String,
    val description: String = "",
    val questionCount: Int,
    val folderId: Long? = null,
    val sortOrder: Int? = null,
    val createdAt: Long = System.currentTimeMillis()
)
