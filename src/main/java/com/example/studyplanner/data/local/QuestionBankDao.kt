package com.example.studyplanner.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

import com.example.studyplanner.data.model.QuestionBankEntity
import com.example.studyplanner.data.model.QuestionBankSummary

import kotlinx.coroutines.flow.Flow

@Dao
interface QuestionBankDao {
    /**
     * "IS" also matches NULL, so a null folderId selects banks at the root. The LEFT JOIN keeps
     * banks without questions, and COUNT(q.id) gives them 0. Banks with a sortOrder come first in
     * that order, then unordered ones newest first. wrongCount counts the bank's questions in the
     * wrong book; progress is one row per question, so its join leaves questionCount unchanged.
     */
    @Query(
        """
        SELECT b.id, b.name, b.description, b.folderId, b.sortOrder, b.createdAt,
               COUNT(q.id) AS questionCount,
               SUM(CASE WHEN p.inWrongBook = 1 THEN 1 ELSE 0 END) AS wrongCount
        FROM question_banks b
        LEFT JOIN questions q ON q.bankId = b.id
        LEFT JOIN question_progress p ON p.questionId = q.id
        WHERE b.folderId IS :folderId
        GROUP BY b.id
        ORDER BY b.sortOrder IS NULL ASC, b.sortOrder ASC, b.createdAt DESC
        """
    )
    fun observeSummariesInFolder(folderId: Long?): Flow<List<QuestionBankSummary>>

    @Query(
        """
        SELECT b.id, b.name, b.description, b.folderId, b.sortOrder, b.createdAt,
               COUNT(q.id) AS questionCount,
               SUM(CASE WHEN p.inWrongBook = 1 THEN 1 ELSE 0 END) AS wrongCount
        FROM question_banks b
        LEFT JOIN questions q ON q.bankId = b.id
        LEFT JOIN question_progress p ON p.questionId = q.id
        GROUP BY b.id
        ORDER BY b.sortOrder IS NULL ASC, b.sortOrder ASC, b.createdAt DESC
        """
    )
    /**
     * This uses the same count and ordering as observeSummariesInFolder, but across every folder.
     */
    fun observeSummaries(): Flow<List<QuestionBankSummary>>

    @Query("SELECT * FROM question_banks WHERE id = :bankId LIMIT 1")
    suspend fun getById(bankId: Long): QuestionBankEntity?

    @Query(
        """
        SELECT * FROM question_banks
        WHERE folderId IS :folderId
        ORDER BY sortOrder IS NULL ASC, sortOrder ASC, createdAt DESC
        """
    )
    /**
     * The ordering must match observeSummariesInFolder so that positions computed from this list
     * line up with what is displayed.
     */
    suspend fun getInFolderOrdered(folderId: Long?): List<QuestionBankEntity>

    @Insert
    suspend fun insert(bank: QuestionBankEntity): Long

    @Query("UPDATE question_banks SET name = :name WHERE id = :bankId")
    suspend fun rename(bankId: Long, name: String)

    /**
     * The folder and the sort position change together. Passing a null sortOrder puts the bank
     * among the unordered ones at the end of its new folder.
     */
    @Query("UPDATE question_banks SET folderId = :folderId, sortOrder = :sortOrder WHERE id = :bankId")
    suspend fun moveToFolder(bankId: Long, folderId: Long?, sortOrder: Int?)

    @Query("UPDATE question_banks SET sortOrder = :sortOrder WHERE id = :bankId")
    suspend fun updateSortOrder(bankId: Long, sortOrder: Int?)

    @Query("DELETE FROM question_banks WHERE id = :bankId")
    suspend fun deleteById(bankId: Long)

    /** Bank IDs whose folderId equals the given folder. */
    @Query("SELECT id FROM question_banks WHERE folderId = :folderId")
    suspend fun getIdsInFolder(folderId: Long): List<Long>
}
