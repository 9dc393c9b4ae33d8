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
import com.example.studyplanner.data.model.QuestionBankEntity
import com.example.studyplanner.data.model.QuestionBankFolderEntity
import com.example.studyplanner.data.model.QuestionEntity

class StudyRepository(
    private val database: AppDatabase,
    private val goalDao: GoalDao,
    private val studyTaskDao: StudyTaskDao,
    private val studySessionDao: StudySessionDao,
    private val mealEntryDao: MealEntryDao,
    private val checkInTaskTemplateDao: CheckInTaskTemplateDao,
    private val checkInDeletedDateDao: CheckInDeletedDateDao,
    private val questionBankDao: QuestionBankDao,
    private val questionBankFolderDao: QuestionBankFolderDao,
    private val questionDao: QuestionDao,
    private val questionProgressDao: QuestionProgressDao,
    private val taskPostponeEventDao: TaskPostponeEventDao,
) {
    suspend fun deleteMealEntry(entryId: Long) {
        mealEntryDao.deleteById(entryId)
    }

    suspend fun importQuestionBank(
        name: String,
        description: String,
        questions: List<QuestionImportItem>,
        folderId: Long?,
    ): Long {
        val cleanName = name.trim()
        // A blank name or an empty question list returns 0 instead of throwing. In that case no
        // bank row is written.
        if (cleanName.isEmpty() || questions.isEmpty()) {
            return 0L
        }
        // Running both inserts in one transaction means a failure in insertAll rolls back the bank
        // row too, so no bank is left without its questions. The sort-order read also happens
        // inside the transaction.
        return database.withTransaction {
            val bankId = questionBankDao.insert(
                QuestionBankEntity(
                    name = cleanName,
                    description = description.trim(),
                    questionCount = questions.size,
                    folderId = folderId,
                    sortOrder = nextQuestionBankSortOrder(folderId),
                ),
            )
            // Each question's sortOrder is its index in the list, so import order is kept. Prompt
            // and explanation are trimmed, while the JSON fields are stored as given.
            questionDao.insertAll(
                questions.mapIndexed { index, question ->
                    QuestionEntity(
                        bankId = bankId,
                        type = question.type,
                        prompt = question.prompt.trim(),
                        optionsJson = question.optionsJson,
                        answersJson = question.answersJson,
                        explanation = question.explanation.trim(),
                        sortOrder = index,
                    )
                },
            )
            bankId
        }
    }

    suspend fun recordQuestionAnswer(questionId: Long, isCorrect: Boolean) {
        questionProgressDao.recordAnswer(
            questionId = questionId,
            isCorrect = isCorrect,
            now = System.currentTimeMillis(),
        )
    }

    suspend fun markQuestionMastered(questionId: Long) {
        questionProgressDao.markMastered(questionId)
    }

    suspend fun toggleQuestionFavorite(questionId: Long) {
        questionProgressDao.toggleFavorite(questionId)
    }

    suspend fun resetQuestionBankProgress(bankId: Long) {
        questionProgressDao.resetByBankId(bankId)
    }

    suspend fun createQuestionBankFolder(
        parentFolderId: Long?,
        name: String,
    ): Result<Long> {
        val cleanName = name.trim()
        if (cleanName.isEmpty()) return Result.failure(IllegalArgumentException("文件夹名称不能为空"))
        // The duplicate check uses the trimmed name and only looks within the same parent.
        if (questionBankFolderDao.countByNameInParent(parentFolderId, cleanName) > 0) {
            return Result.failure(IllegalArgumentException("同一目录下已存在同名文件夹"))
        }
        // Example: sibling sort orders 0, 3 and null give the new folder 4. With no siblings, or
        // only null ones, its order stays null.
        val siblingFolders = questionBankFolderDao.getChildren(parentFolderId)
        // Only assign a sort order when siblings are already manually ordered.
        val nextSortOrder = if (siblingFolders.any { it.sortOrder != null }) {
            (siblingFolders.mapNotNull { it.sortOrder }.maxOrNull() ?: -1) + 1
        } else {
            null
        }
        return Result.success(
            questionBankFolderDao.insert(
                QuestionBankFolderEntity(
                    parentFolderId = parentFolderId,
                    name = cleanName,
                    sortOrder = nextSortOrder,
                ),
            ),
        )
    }

    suspend fun renameQuestionBankFolder(folderId: Long, name: String): Result<Unit> {
        // A missing folder fails before the name is checked.
        val folder = questionBankFolderDao.getById(folderId)
            ?: return Result.failure(IllegalArgumentException("文件夹不存在"))
        val cleanName = name.trim()
        if (cleanName.isEmpty()) return Result.failure(IllegalArgumentException("文件夹名称不能为空"))
        // Unlike create, this passes folderId too, because the folder being renamed already exists
        // under this parent.
        if (questionBankFolderDao.countByNameInParent(folder.parentFolderId, cleanName, folderId) > 0) {
            return Result.failure(IllegalArgumentException("同一目录下已存在同名文件夹"))
        }
        // copy changes only the name, so the parent and sort order stay the same.
        questionBankFolderDao.update(folder.copy(name = cleanName))
        return Result.success(Unit)
    }

    companion object {
        /**
         * Every DAO comes from the same database, so database.withTransaction covers their calls.
         */
        fun create(database: AppDatabase): StudyRepository {
            return StudyRepository(
                database = database,
                goalDao = database.goalDao(),
                studyTaskDao = database.studyTaskDao(),
                studySessionDao = database.studySessionDao(),
                mealEntryDao = database.mealEntryDao(),
                checkInTaskTemplateDao = database.checkInTaskTemplateDao(),
                checkInDeletedDateDao = database.checkInDeletedDateDao(),
                questionBankDao = database.questionBankDao(),
                questionBankFolderDao = database.questionBankFolderDao(),
                questionDao = database.questionDao(),
                questionProgressDao = database.questionProgressDao(),
                taskPostponeEventDao = database.taskPostponeEventDao(),
            )
        }
    }
}
