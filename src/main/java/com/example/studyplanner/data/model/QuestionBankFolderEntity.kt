/*
 * Folder record; createdAt defaults to the current epoch time in milliseconds when constructed.
 */
package com.example.studyplanner.data.model

data class QuestionBankFolderEntity(
    val id: Long = 0,
    val parentFolderId: Long? = null,
    val name: String,
    val sortOrder: Int? = null,
    val createdAt: Long = System.currentTimeMillis()
)
