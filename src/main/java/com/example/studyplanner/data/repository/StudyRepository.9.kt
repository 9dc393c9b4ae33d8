package com.example.studyplanner.data.repository

import androidx.room.withTransaction
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.data.local.QuestionBankDao
import com.example.studyplanner.data.local.QuestionBankFolderDao

class StudyRepository(
    private val database: AppDatabase,
    private val questionBankFolderDao: QuestionBankFolderDao,
    private val questionBankDao: QuestionBankDao,
) {

    suspend fun moveQuestionBank(bankId: Long, folderId: Long?) {
        // The check, sort-order lookup and write share one transaction, so nothing changes between
        // them.
        database.withTransaction { moveQuestionBankInTransaction(bankId, folderId) }
    }

    suspend fun deleteQuestionBank(bankId: Long) {
        database.withTransaction { deleteQuestionBankFullyInTransaction(bankId) }
    }

    private suspend fun moveQuestionBankInTransaction(bankId: Long, folderId: Long?) {
        // A missing bank is ignored here, while a missing folder throws.
        val bank = questionBankDao.getById(bankId) ?: return
        if (bank.folderId == folderId) return
        val sortOrder = nextQuestionBankSortOrder(folderId)
        questionBankDao.moveToFolder(bankId, folderId, sortOrder)
    }

    private suspend fun moveQuestionBankFolderInTransaction(folderId: Long, parentFolderId: Long?) {
        val folder = questionBankFolderDao.getById(folderId)
            ?: throw IllegalArgumentException("文件夹不存在")
        // An unchanged parent returns before any target or name check, so a no-op move never
        // fails.
        if (folder.parentFolderId == parentFolderId) return
        validateQuestionFolderTarget(parentFolderId)
        // A folder may not become its own parent or be moved below one of its descendants.
        if (parentFolderId == folderId) {
            throw IllegalArgumentException("不能移动到自身或子文件夹中")
        }
        if (isQuestionFolderDescendantOf(parentFolderId, folderId)) {
            throw IllegalArgumentException("不能移动到自身或子文件夹中")
        }
        // Excluding the folder itself keeps its own name from counting as a clash.
        val siblingConflict = questionBankFolderDao.countByNameInParent(
            parentFolderId = parentFolderId,
            name = folder.name,
            excludeId = folderId,
        )
        if (siblingConflict > 0) {
            throw IllegalArgumentException("目标目录已存在同名文件夹")
        }
        val oldParent = folder.parentFolderId
        val sortOrder = nextQuestionBankFolderSortOrder(parentFolderId)
        questionBankFolderDao.moveToFolder(folderId, parentFolderId, sortOrder)
        // The parent was read before the move, so the folder just left gets its sort order
        // normalized.
        normalizeQuestionBankFolderSortOrder(oldParent)
    }
}
