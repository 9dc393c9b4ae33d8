/*
 * Queries and changes the folders that hold question banks. The folders form a tree through
 * parentFolderId, where null means top level. Children are listed with explicitly ordered folders
 * first, then the rest by name and creation time. countByNameInParent lets callers check sibling
 * names before saving.
 */
package com.example.studyplanner.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

import com.example.studyplanner.data.model.QuestionBankFolderEntity

import kotlinx.coroutines.flow.Flow

@Dao
interface QuestionBankFolderDao {
    /**
     * A null parentFolderId selects top-level folders. NOCASE folds only ASCII letters when
     * ordering by name.
     */
    @Query(
        """
        SELECT * FROM question_bank_folders
        WHERE (:parentFolderId IS NULL AND parentFolderId IS NULL)
            OR parentFolderId = :parentFolderId
        ORDER BY
            CASE WHEN sortOrder IS NULL THEN 1 ELSE 0 END,
            sortOrder ASC,
            name COLLATE NOCASE ASC,
            createdAt ASC
        """
    )
    /**
     * Example: folders with sortOrder 2, 1, null (named b) and null (named A) come out as 1, 2, A,
     * b; createdAt only breaks ties.
     */
    fun observeChildren(parentFolderId: Long?): Flow<List<QuestionBankFolderEntity>>

    @Query(
        """
        SELECT * FROM question_bank_folders
        ORDER BY name COLLATE NOCASE ASC, createdAt ASC
        """
    )
    /**
     * Lists every folder regardless of parent, so children are not grouped under their parents.
     */
    fun observeAll(): Flow<List<QuestionBankFolderEntity>>

    @Insert
    suspend fun insert(folder: QuestionBankFolderEntity): Long

    @Update
    suspend fun update(folder: QuestionBankFolderEntity)

    /**
     * Returns null when no folder has that id.
     */
    @Query("SELECT * FROM question_bank_folders WHERE id = :folderId LIMIT 1")
    suspend fun getById(folderId: Long): QuestionBankFolderEntity?

    @Query("SELECT * FROM question_bank_folders")
    suspend fun getAll(): List<QuestionBankFolderEntity>

    @Query(
        """
        SELECT * FROM question_bank_folders
        WHERE (:parentFolderId IS NULL AND parentFolderId IS NULL)
            OR parentFolderId = :parentFolderId
        ORDER BY
            CASE WHEN sortOrder IS NULL THEN 1 ELSE 0 END,
            sortOrder ASC,
            name COLLATE NOCASE ASC,
            createdAt ASC
        """
    )
    /**
     * One-shot form of observeChildren, with the same filter and order.
     */
    suspend fun getChildren(parentFolderId: Long?): List<QuestionBankFolderEntity>

    /**
     * This is used to reject a duplicate name among siblings. Names compare exactly, as the unique
     * index does. A null excludeId excludes no folder.
     */
    @Query(
        """
        SELECT COUNT(*) FROM question_bank_folders
        WHERE name = :name
            AND ((:parentFolderId IS NULL AND parentFolderId IS NULL) OR parentFolderId = :parentFolderId)
            AND (:excludeId IS NULL OR id != :excludeId)
        """
    )
    /**
     * When parentFolderId is null, "parentFolderId = NULL" is never true, so only the first branch
     * can match. Renaming folder 5 passes excludeId 5, so keeping its own name counts 0.
     */
    suspend fun countByNameInParent(
        parentFolderId: Long?,
        name: String,
        excludeId: Long? = null
    ): Int

    /**
     * Parent and sortOrder change in one statement. A null sortOrder places the folder after its
     * ordered siblings.
     */
    @Query("UPDATE question_bank_folders SET parentFolderId = :parentFolderId, sortOrder = :sortOrder WHERE id = :folderId")
    suspend fun moveToFolder(folderId: Long, parentFolderId: Long?, sortOrder: Int?)

    @Query("UPDATE question_bank_folders SET sortOrder = :sortOrder WHERE id = :folderId")
    suspend fun updateSortOrder(folderId: Long, sortOrder: Int?)

    @Query("DELETE FROM question_bank_folders WHERE id = :folderId")
    suspend fun deleteById(folderId: Long)
}
