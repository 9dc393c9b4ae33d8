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
     * "IS" lets a null parentFolderId select top-level folders. NOCASE folds only ASCII letters
     * when ordering by name.
     */
    @Query(
        """
        SELECT * FROM question_bank_folders
        WHERE parentFolderId IS :parentFolderId
        ORDER BY sortOrder IS NULL ASC, sortOrder ASC, name COLLATE NOCASE ASC
        """
    )
    fun observeChildren(parentFolderId: Long?): Flow<List<QuestionBankFolderEntity>>

    @Query(
        """
        SELECT * FROM question_bank_folders
        ORDER BY sortOrder IS NULL ASC, sortOrder ASC, name COLLATE NOCASE ASC
        """
    )
    fun observeAll(): Flow<List<QuestionBankFolderEntity>>

    @Insert
    suspend fun insert(folder: QuestionBankFolderEntity): Long

    /**
     * The row is matched by primary key. If the key matches no row, nothing is written.
     */
    @Update
    suspend fun update(folder: QuestionBankFolderEntity)

    @Query("SELECT * FROM question_bank_folders WHERE id = :folderId LIMIT 1")
    suspend fun getById(folderId: Long): QuestionBankFolderEntity?

    @Query("SELECT * FROM question_bank_folders")
    suspend fun getAll(): List<QuestionBankFolderEntity>

    @Query(
        """
        SELECT * FROM question_bank_folders
        WHERE parentFolderId IS :parentFolderId
        ORDER BY sortOrder IS NULL ASC, sortOrder ASC, name COLLATE NOCASE ASC
        """
    )
    suspend fun getChildren(parentFolderId: Long?): List<QuestionBankFolderEntity>

    /**
     * This is used to reject a duplicate name among siblings. LOWER in SQLite folds only ASCII, so
     * names differing in other letters' case count as distinct. A null excludeId becomes -1, which
     * excludes no real folder as long as ids stay positive.
     */
    @Query(
        """
        SELECT COUNT(*) FROM question_bank_folders
        WHERE parentFolderId IS :parentFolderId AND LOWER(name) = LOWER(:name) AND id != COALESCE(:excludeId, -1)
        """
    )
    suspend fun countByNameInParent(
        parentFolderId: Long?,
        name: String,
        excludeId: Long? = null
    ): Int

    /**
     * A null parentFolderId moves the folder to the top level. A null sortOrder places it after
     * ordered siblings.
     */
    @Query("UPDATE question_bank_folders SET parentFolderId = :parentFolderId, sortOrder = :sortOrder WHERE id = :folderId")
    suspend fun moveToFolder(folderId: Long, parentFolderId: Long?, sortOrder: Int?)

    @Query("UPDATE question_bank_folders SET sortOrder = :sortOrder WHERE id = :folderId")
    suspend fun updateSortOrder(folderId: Long, sortOrder: Int?)

    @Query("DELETE FROM question_bank_folders WHERE id = :folderId")
    suspend fun deleteById(folderId: Long)
}
