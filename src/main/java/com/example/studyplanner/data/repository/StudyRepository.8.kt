package com.example.studyplanner.data.repository

import androidx.room.withTransaction
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.data.local.CheckInDeletedDateDao
import com.example.studyplanner.data.local.CheckInTaskTemplateDao
import com.example.studyplanner.data.local.GoalDao
import com.example.studyplanner.data.local.MealEntryDao
import com.example.studyplanner.data.local.QuestionBankDao
import com.example.studyplanner.data.local.QuestionBankFolderDao
import com.example.studyplanner.data.local.QuestionDao
import com.example.studyplanner.data.local.QuestionProgressDao
import com.example.studyplanner.data.local.StudySessionDao
import com.example.studyplanner.data.local.StudyTaskDao
import com.example.studyplanner.data.local.TaskPostponeEventDao

class StudyRepository private constructor(
    private val database: AppDatabase,
    private val goalDao: GoalDao,
    private val taskDao: StudyTaskDao,
    private val sessionDao: StudySessionDao,
    private val mealEntryDao: MealEntryDao,
    private val templateDao: CheckInTaskTemplateDao,
    private val checkInDeletedDateDao: CheckInDeletedDateDao,
    private val questionBankDao: QuestionBankDao,
    private val questionBankFolderDao: QuestionBankFolderDao,
    private val questionDao: QuestionDao,
    private val questionProgressDao: QuestionProgressDao,
    private val taskPostponeEventDao: TaskPostponeEventDao
) {
    companion object {
        /**
         * All DAOs come from the same database, so withTransaction covers their calls.
         */
        fun create(database: AppDatabase): StudyRepository =
            StudyRepository(
                database = database,
                goalDao = database.goalDao(),
                taskDao = database.studyTaskDao(),
                sessionDao = database.studySessionDao(),
                mealEntryDao = database.mealEntryDao(),
                templateDao = database.checkInTaskTemplateDao(),
                checkInDeletedDateDao = database.checkInDeletedDateDao(),
                questionBankDao = database.questionBankDao(),
                questionBankFolderDao = database.questionBankFolderDao(),
                questionDao = database.questionDao(),
                questionProgressDao = database.questionProgressDao(),
                taskPostponeEventDao = database.taskPostponeEventDao()
            )
    }

    suspend fun reorderQuestionBankFolders(folderIds: List<Long>) {
        // The parent is taken from the first id alone, so every id is expected to share that
        // folder. An empty list or an unknown first id gives a null parent.
        val parentFolderId = folderIds.firstOrNull()?.let { questionBankFolderDao.getById(it)?.parentFolderId }
        database.withTransaction {
            // Reading the current order inside the transaction keeps the comparison and the writes
            // on the same state.
            val currentIds = questionBankFolderDao.getChildren(parentFolderId).map { it.id }
            // Only rewrite the sort order of the positions that actually moved.
            val changedRange = changedOrderRange(currentIds, folderIds) ?: return@withTransaction
            folderIds.forEachIndexed { index, id ->
                if (index in changedRange) {
                    // The sort order is the index in the new list. For example, moving the folder
                    // at index 2 to index 0 writes 0, 1 and 2 to the first three ids.
                    questionBankFolderDao.updateSortOrder(id = id, sortOrder = index)
                }
            }
        }
    }

    suspend fun reorderQuestionBanks(bankIds: List<Long>) {
        val folderId = bankIds.firstOrNull()?.let { questionBankDao.getById(it)?.folderId }
        database.withTransaction {
            val currentIds = questionBankDao.getInFolderOrdered(folderId).map { it.id }
            // A null range means nothing is written.
            val changedRange = changedOrderRange(currentIds, bankIds) ?: return@withTransaction
            bankIds.forEachIndexed { index, id ->
                if (index in changedRange) {
                    questionBankDao.updateSortOrder(id = id, sortOrder = index)
                }
            }
        }
    }

    suspend fun renameQuestionBank(bankId: Long, name: String): Result<Unit> {
        // The name is stored trimmed. A blank or whitespace-only name becomes a failed Result
        // rather than a thrown exception.
        val cleanName = name.trim()
        if (cleanName.isEmpty()) {
            return Result.failure(IllegalArgumentException("题库名称不能为空"))
        }
        questionBankDao.rename(bankId, cleanName)
        return Result.success(Unit)
    }

}
