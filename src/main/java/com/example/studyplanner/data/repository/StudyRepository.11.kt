package com.example.studyplanner.data.repository

import com.example.studyplanner.data.local.QuestionBankDao
import com.example.studyplanner.data.local.QuestionBankFolderDao

// Renumbers the sort order of question banks and question bank folders inside a given parent folder.
class StudyRepository(
    private val questionBankDao: QuestionBankDao,
    private val questionBankFolderDao: QuestionBankFolderDao,
) {

    // Returns null when no sibling has a sort order yet; otherwise renumbers the siblings
    // 0..n-1 and returns the next free position.
    private suspend fun nextQuestionBankSortOrder(folderId: Long?): Int? {
        val siblings = questionBankDao.getInFolderOrdered(folderId)
        // An empty folder also counts as all legacy, because all() on an empty list is true, so it
        // returns null rather than 0.
        val allLegacy = siblings.all { it.sortOrder == null }
        if (allLegacy) return null
        // Positions follow the order the DAO returns, so siblings with a null sort order get the
        // slot where they appear. Only rows whose value changes are written.
        siblings.forEachIndexed { idx, b ->
            if (b.sortOrder != idx) {
                questionBankDao.updateSortOrder(b.id, idx)
            }
        }
        // For example, three siblings become 0, 1, 2 and this returns 3.
        return siblings.size
    }

    // Returns null when no sibling has a sort order yet; otherwise renumbers the siblings
    // 0..n-1 and returns the next free position.
    private suspend fun nextQuestionBankFolderSortOrder(parentFolderId: Long?): Int? {
        val siblings = questionBankFolderDao.getChildren(parentFolderId)
        // A parent with no children also returns null here.
        val allLegacy = siblings.all { it.sortOrder == null }
        if (allLegacy) return null
        siblings.forEachIndexed { idx, f ->
            if (f.sortOrder != idx) {
                questionBankFolderDao.updateSortOrder(f.id, idx)
            }
        }
        return siblings.size
    }

    // Leaves the folders untouched when none of them has a sort order yet.
    private suspend fun normalizeQuestionBankFolderSortOrder(parentFolderId: Long?) {
        val siblings = questionBankFolderDao.getChildren(parentFolderId)
        // An empty child list also returns here.
        if (siblings.all { it.sortOrder == null }) return
        siblings.forEachIndexed { idx, f ->
            if (f.sortOrder != idx) {
                questionBankFolderDao.updateSortOrder(f.id, idx)
            }
        }
    }

}
