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

class StudyRepository private constructor(private val database: AppDatabase,
    private val goalDao: GoalDao, private val studyTaskDao: StudyTaskDao,
    private val studySessionDao: StudySessionDao, private val mealEntryDao: MealEntryDao,
    private val checkInDao: CheckInTaskTemplateDao,
    private val checkInDeletedDateDao: CheckInDeletedDateDao,
    private val questionBankDao: QuestionBankDao,
    private val questionBankFolderDao: QuestionBankFolderDao, private val questionDao: QuestionDao,
    private val progressDao: QuestionProgressDao,
    private val taskPostponeEventDao: TaskPostponeEventDao) {

    suspend fun deleteQuestionBankFolder(folderId: Long): QuestionLibraryDeleteResult =
        database.withTransaction {
            // Linked sets keep ids in the order they were deleted and ignore repeats.
            val deletedBankIds = linkedSetOf<Long>()
            val deletedFolderIds = linkedSetOf<Long>()
            deleteQuestionBankFolderTree(
                folderId = folderId,
                deletedBankIds = deletedBankIds,
                deletedFolderIds = deletedFolderIds
            )

            QuestionLibraryDeleteResult(
                deletedBankIds = deletedBankIds,
                deletedFolderIds = deletedFolderIds
            )
        }

    suspend fun moveQuestionBankFolder(
        folderId: Long,
        parentFolderId: Long?
    ): Result<Unit> = runCatching {
        // Any exception inside the transaction rolls back every change and is returned as
        // Result.failure instead of being thrown.
        database.withTransaction {
            moveQuestionBankFolderInTransaction(folderId, parentFolderId)
        }
    }

    suspend fun moveQuestionLibraryItems(
        bankIds: Set<Long>,
        folderIds: Set<Long>,
        folderId: Long?
    ): Result<Unit> = runCatching {
        database.withTransaction {
            // The target is checked once before any move, so a bad target throws before anything
            // changes and the whole transaction rolls back.
            validateQuestionFolderTarget(folderId)
            // Folders are moved first, then the selected banks.
            folderIds.forEach { movedFolderId ->
                moveQuestionBankFolderInTransaction(movedFolderId, folderId)
            }
            bankIds.forEach { bankId ->
                moveQuestionBankInTransaction(bankId, folderId)
            }
        }
    }

    suspend fun deleteQuestionLibraryItems(
        bankIds: Set<Long>,
        folderIds: Set<Long>
    ): QuestionLibraryDeleteResult = database.withTransaction {
        deleteQuestionLibraryItemsInTransaction(bankIds, folderIds)
    }

    companion object {
        /**
         * Every DAO comes from the same database, so each one shares the transactions that
         * database.withTransaction opens.
         */
        fun create(database: AppDatabase): StudyRepository = StudyRepository(
            database = database,
            goalDao = database.goalDao(),
            studyTaskDao = database.studyTaskDao(),
            studySessionDao = database.studySessionDao(),
            mealEntryDao = database.mealEntryDao(),
            checkInDao = database.checkInTaskTemplateDao(),
            checkInDeletedDateDao = database.checkInDeletedDateDao(),
            questionBankDao = database.questionBankDao(),
            questionBankFolderDao = database.questionBankFolderDao(),
            questionDao = database.questionDao(),
            progressDao = database.questionProgressDao(),
            taskPostponeEventDao = database.taskPostponeEventDao()
        )
    }
}
