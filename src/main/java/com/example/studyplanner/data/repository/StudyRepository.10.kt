package com.example.studyplanner.data.repository

import com.example.studyplanner.data.local.QuestionBankDao
import com.example.studyplanner.data.local.QuestionBankFolderDao
import com.example.studyplanner.data.local.QuestionDao
import com.example.studyplanner.data.local.QuestionProgressDao

class StudyRepository(
    private val questionBankDao: QuestionBankDao,
    private val questionBankFolderDao: QuestionBankFolderDao,
    private val questionDao: QuestionDao,
    private val questionProgressDao: QuestionProgressDao,
) {
    private suspend fun validateQuestionFolderTarget(folderId: Long?) {
        // A null folderId always passes.
        if (folderId != null &&
            questionBankFolderDao.getById(folderId) == null
        ) {
            throw IllegalArgumentException("目标文件夹不存在")
        }
    }

    // Walks up the parent chain starting at folderId, looking for ancestorFolderId.
    private suspend fun isQuestionFolderDescendantOf(folderId: Long?, ancestorFolderId: Long): Boolean {
        var currentFolderId = folderId
        while (currentFolderId != null) {
            // Equality counts, so a folder is its own descendant.
            if (currentFolderId == ancestorFolderId) {
                return true
            }
            // A missing folder yields null, ending the walk with false.
            currentFolderId = questionBankFolderDao.getById(currentFolderId)?.parentFolderId
        }
        return false
    }

    internal suspend fun deleteQuestionBankFullyInTransaction(bankId: Long): Boolean {
        // A missing bank returns false, so callers record only banks actually deleted.
        if (questionBankDao.getById(bankId) == null) {
            return false
        }
        // Progress rows go first, then questions, then the bank, so no dependent rows outlive
        // their bank.
        questionProgressDao.deleteByBankId(bankId)
        questionDao.deleteByBankId(bankId)
        questionBankDao.deleteById(bankId)
        return true
    }

    // Recursively deletes a folder, its banks and its subfolders, collecting the deleted ids.
    internal suspend fun deleteQuestionBankFolderTree(
        folderId: Long,
        deletedBankIds: MutableSet<Long> = mutableSetOf(),
        deletedFolderIds: MutableSet<Long> = mutableSetOf(),
    ) {
        // A missing folder adds nothing to either set.
        if (questionBankFolderDao.getById(folderId) == null) {
            return
        }
        questionBankDao.getIdsInFolder(folderId).forEach { bankId ->
            if (deleteQuestionBankFullyInTransaction(bankId)) {
                deletedBankIds += bankId
            }
        }
        questionBankFolderDao.getChildren(folderId).forEach { child ->
            deleteQuestionBankFolderTree(
                folderId = child.id,
                deletedBankIds = deletedBankIds,
                deletedFolderIds = deletedFolderIds,
            )
        }
        // The folder goes last, after its banks and every subfolder.
        questionBankFolderDao.deleteById(folderId)
        deletedFolderIds += folderId
    }
}
