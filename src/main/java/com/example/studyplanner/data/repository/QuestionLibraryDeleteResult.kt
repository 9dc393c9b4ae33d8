/*
 * Holds bank ids and folder ids as two separate sets, so neither repeats an id.
 */
package com.example.studyplanner.data.repository

data class QuestionLibraryDeleteResult(
    val deletedBankIds: Set<Long>,
    val deletedFolderIds: Set<Long>
)
