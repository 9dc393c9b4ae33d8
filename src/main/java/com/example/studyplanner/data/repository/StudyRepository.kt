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
import com.example.studyplanner.data.model.CheckInTaskTemplateEntity
import com.example.studyplanner.data.model.DateCount
import com.example.studyplanner.data.model.DateMinutes
import com.example.studyplanner.data.model.GoalEntity
import com.example.studyplanner.data.model.GoalMinutes
import com.example.studyplanner.data.model.GoalProgress
import com.example.studyplanner.data.model.GoalStatus
import com.example.studyplanner.data.model.MealEntryEntity
import com.example.studyplanner.data.model.QuestionBankFolderEntity
import com.example.studyplanner.data.model.QuestionBankSummary
import com.example.studyplanner.data.model.QuestionWithProgress
import com.example.studyplanner.data.model.StudyTaskEntity
import kotlinx.coroutines.flow.Flow
import java.time.LocalDate

/**
 * Exposes DAO reads as flows and suspend lookups, and groups writes that must apply together
 * inside database.withTransaction.
 */
class StudyRepository(
    private val database: AppDatabase,
    private val goalDao: GoalDao,
    private val taskDao: StudyTaskDao,
    private val sessionDao: StudySessionDao,
    private val mealEntryDao: MealEntryDao,
    private val checkInTemplateDao: CheckInTaskTemplateDao,
    private val checkInDeletedDateDao: CheckInDeletedDateDao,
    private val questionBankDao: QuestionBankDao,
    private val questionBankFolderDao: QuestionBankFolderDao,
    private val questionDao: QuestionDao,
    private val questionProgressDao: QuestionProgressDao,
    private val taskPostponeEventDao: TaskPostponeEventDao
) {
    companion object {
        /**
         * Every DAO is taken from the same database instance, so a transaction opened on that
         * database covers writes made through any of them.
         */
        fun create(database: AppDatabase): StudyRepository {
            return StudyRepository(
                database = database,
                goalDao = database.goalDao(),
                taskDao = database.studyTaskDao(),
                sessionDao = database.studySessionDao(),
                mealEntryDao = database.mealEntryDao(),
                checkInTemplateDao = database.checkInTaskTemplateDao(),
                checkInDeletedDateDao = database.checkInDeletedDateDao(),
                questionBankDao = database.questionBankDao(),
                questionBankFolderDao = database.questionBankFolderDao(),
                questionDao = database.questionDao(),
                questionProgressDao = database.questionProgressDao(),
                taskPostponeEventDao = database.taskPostponeEventDao()
            )
        }
    }

    // Seeds one sample goal with two tasks, only when the given day has no tasks yet.
    suspend fun seedSampleData(today: LocalDate) {
        // The emptiness check and the inserts share one transaction, so two overlapping calls
        // cannot both see an empty day and seed twice, and a failure part way rolls back the goal
        // together with any tasks already written.
        database.withTransaction {
        val existingTasks = taskDao.getTasksForDate(today)
        // This leaves only the transaction block. The goal and tasks are skipped when the day
        // already has any task, even one the user created.
        if (existingTasks.isNotEmpty()) return@withTransaction

        // The id returned by the insert is what ties both sample tasks to this goal, so the goal
        // must be written before the tasks.
        val goalId = goalDao.insert(
            GoalEntity(
                name = "示例：建立学习节奏",
                description = "可以随时编辑或删除这个示例目标",
                deadline = today.plusMonths(1),
                priority = 2
            )
        )
        // The sortOrder values 0 and 1 keep reading listed before review.
        val sampleTasks = listOf(
            StudyTaskEntity(
                goalId = goalId,
                title = "阅读 30 分钟",
                note = "完成后记录实际学习时长",
                module = "",
                estimatedMinutes = 30,
                date = today,
                priority = 2,
                sortOrder = 0
            ),
            StudyTaskEntity(
                goalId = goalId,
                title = "复习一道错题",
                module = "",
                estimatedMinutes = 15,
                date = today,
                priority = 1,
                sortOrder = 1
            )
        )
        // Each insert runs inside the surrounding transaction, so the tasks land together or not
        // at all.
        sampleTasks.forEach { taskDao.insert(it) }
        }
    }

    fun observeGoals(): Flow<List<GoalEntity>> = goalDao.observeGoals()

    fun observeGoalProgress(): Flow<List<GoalProgress>> = goalDao.observeGoalProgress()

    fun observeTasksForDate(date: LocalDate): Flow<List<StudyTaskEntity>> =
        taskDao.observeTasksForDate(date)

    fun observeAllTasks(): Flow<List<StudyTaskEntity>> = taskDao.observeAllTasks()

    fun observeTaskCountsByDate(startDate: LocalDate, endDateExclusive: LocalDate): Flow<List<DateCount>> =
        taskDao.observeTaskCountsByDate(startDate, endDateExclusive)

    fun observeCheckInTemplates(): Flow<List<CheckInTaskTemplateEntity>> =
        checkInTemplateDao.observeTemplates()

    fun observeWeeklyMinutes(startMillis: Long, endMillis: Long): Flow<Int> =
        sessionDao.observeMinutesBetween(startMillis, endMillis)

    fun observeDailyMinutesBetween(startMillis: Long, endMillis: Long): Flow<List<DateMinutes>> =
        sessionDao.observeDailyMinutesBetween(startMillis, endMillis)

    fun observeGoalMinutesBetween(startMillis: Long, endMillis: Long): Flow<List<GoalMinutes>> =
        sessionDao.observeGoalMinutesBetween(startMillis, endMillis)

    fun observeStudyDates(): Flow<List<DateCount>> = sessionDao.observeStudyDates()

    fun observeEstimatedMinutesBetween(startDate: LocalDate, endDate: LocalDate): Flow<Int> =
        taskDao.observeEstimatedMinutesBetween(startDate, endDate)

    fun observeCompletedCountBetween(startMillis: Long, endMillis: Long): Flow<Int> =
        taskDao.observeCompletedCountBetween(startMillis, endMillis)

    fun observeCompletedScheduledCountBetween(startDate: LocalDate, endDate: LocalDate): Flow<Int> =
        taskDao.observeCompletedScheduledCountBetween(startDate, endDate)

    fun observeScheduledCountBetween(startDate: LocalDate, endDate: LocalDate): Flow<Int> =
        taskDao.observeScheduledCountBetween(startDate, endDate)

    fun observePostponeCountBetween(startDate: LocalDate, endDate: LocalDate): Flow<Int> =
        taskPostponeEventDao.observePostponeCountBetween(startDate, endDate)

    fun observeMealEntriesForDate(date: LocalDate): Flow<List<MealEntryEntity>> =
        mealEntryDao.observeEntriesForDate(date)

    fun observeAllMealEntries(): Flow<List<MealEntryEntity>> = mealEntryDao.observeAllEntries()

    fun observeMealCountsByDate(startDate: LocalDate, endDateExclusive: LocalDate): Flow<List<DateCount>> =
        mealEntryDao.observeEntryCountsByDate(startDate, endDateExclusive)

    fun observeQuestionBankSummaries(): Flow<List<QuestionBankSummary>> =
        questionBankDao.observeSummaries()

    fun observeQuestionBankSummariesInFolder(folderId: Long?): Flow<List<QuestionBankSummary>> =
        questionBankDao.observeSummariesInFolder(folderId)

    fun observeQuestionBankFolders(parentFolderId: Long?): Flow<List<QuestionBankFolderEntity>> =
        questionBankFolderDao.observeChildren(parentFolderId)

    fun observeAllQuestionBankFolders(): Flow<List<QuestionBankFolderEntity>> =
        questionBankFolderDao.observeAll()

    /**
     * Returns null when no folder has this id.
     */
    suspend fun getQuestionBankFolder(folderId: Long): QuestionBankFolderEntity? =
        questionBankFolderDao.getById(folderId)

    fun observeQuestionsForBank(bankId: Long): Flow<List<QuestionWithProgress>> =
        questionDao.observeQuestionsForBank(bankId)

    fun observeWrongQuestionsForBank(bankId: Long): Flow<List<QuestionWithProgress>> =
        questionDao.observeWrongQuestionsForBank(bankId)

    suspend fun addGoal(
        name: String,
        description: String,
        deadline: LocalDate,
        priority: Int,
        status: GoalStatus
    ) {
        // Whitespace-only names count as empty, and the call then returns without inserting or
        // signalling anything.
        val cleanName = name.trim()
        if (cleanName.isEmpty()) return
        goalDao.insert(
            GoalEntity(
                name = cleanName,
                description = description.trim(),
                deadline = deadline,
                priority = priority.coerceIn(1, 3),
                status = status
            )
        )
    }

    /**
     * The name is trimmed the same way addGoal trims it, so " Math " is checked as "Math", which
     * is the form addGoal stores.
     */
    suspend fun hasGoalNamed(name: String): Boolean =
        goalDao.countByName(name.trim()) > 0

}
