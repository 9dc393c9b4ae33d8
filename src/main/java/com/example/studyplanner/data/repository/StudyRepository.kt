/*
 * Serves as the data layer over a Room database for goals, study tasks, focus sessions, daily
 * check-in templates, meal entries and a foldered question library. Read methods hand back DAO
 * Flows unchanged, while write methods trim and check their input, often returning quietly on
 * blank text or non-positive minutes. Changes that touch several tables run inside
 * database.withTransaction and delegate to private helpers that assume that transaction is already
 * open. Three helpers share one ordering rule: nextTaskManualOrder, nextQuestionBankSortOrder and
 * nextQuestionBankFolderSortOrder renumber siblings to 0..n-1 and hand out the next slot, and
 * changedOrderRange limits reorder writes to the span that moved. syncCheckInTasks turns templates
 * into dated task instances and skips the dates that deleteTask and postponeTask record as
 * removed.
 */
package com.example.studyplanner.data.repository

import androidx.room.withTransaction
import com.example.studyplanner.data.importer.GoalTaskImportPayload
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
import com.example.studyplanner.data.model.CheckInDeletedDateEntity
import com.example.studyplanner.data.model.CheckInTaskTemplateEntity
import com.example.studyplanner.data.model.DateCount
import com.example.studyplanner.data.model.DateMinutes
import com.example.studyplanner.data.model.GoalEntity
import com.example.studyplanner.data.model.GoalMinutes
import com.example.studyplanner.data.model.GoalProgress
import com.example.studyplanner.data.model.GoalStatus
import com.example.studyplanner.data.model.MealEntryEntity
import com.example.studyplanner.data.model.MealType
import com.example.studyplanner.data.model.QuestionBankEntity
import com.example.studyplanner.data.model.QuestionBankFolderEntity
import com.example.studyplanner.data.model.QuestionBankSummary
import com.example.studyplanner.data.model.QuestionEntity
import com.example.studyplanner.data.model.QuestionWithProgress
import com.example.studyplanner.data.model.RecurrenceType
import com.example.studyplanner.data.model.StudySessionEntity
import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.model.TaskPostponeEventEntity
import com.example.studyplanner.data.model.TaskStatus
import kotlinx.coroutines.flow.Flow
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit

/**
 * Holds the database, which is used only to open transactions, plus one DAO per table. Every DAO
 * call made inside a withTransaction block commits or rolls back together with the others.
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
         * Builds the repository with every DAO taken from the one database that is passed in.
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
        // The emptiness check and the inserts share one transaction, so a failure partway through
        // leaves neither the sample goal nor its tasks behind.
        database.withTransaction {
        val existingTasks = taskDao.getTasksForDate(today)
        // return@withTransaction leaves only the lambda, so the method still returns normally when
        // the day already has tasks.
        if (existingTasks.isNotEmpty()) return@withTransaction

        // insert returns the generated row id, and both sample tasks use it as their goalId.
        val goalId = goalDao.insert(
            GoalEntity(
                name = "示例：建立学习节奏",
                description = "可以随时编辑或删除这个示例目标",
                deadline = today.plusMonths(1),
                priority = 2
            )
        )
        // The manualOrder values 0 and 1 keep reading listed before review.
        val sampleTasks = listOf(
            StudyTaskEntity(
                goalId = goalId,
                title = "阅读 30 分钟",
                notes = "完成后记录实际学习时长",
                tags = "",
                estimatedMinutes = 30,
                scheduledDate = today,
                priority = 2,
                manualOrder = 0
            ),
            StudyTaskEntity(
                goalId = goalId,
                title = "复习一道错题",
                tags = "",
                estimatedMinutes = 15,
                scheduledDate = today,
                priority = 1,
                manualOrder = 1
            )
        )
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

    /**
     * Session queries take epoch-millisecond bounds, while the task-date queries below take
     * LocalDate bounds.
     */
    fun observeMinutesBetween(startMillis: Long, endMillis: Long): Flow<Int> =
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

    suspend fun getQuestionBankFolder(folderId: Long): QuestionBankFolderEntity? =
        questionBankFolderDao.getById(folderId)

    fun observeQuestionsForBank(bankId: Long): Flow<List<QuestionWithProgress>> =
        questionDao.observeQuestionsForBank(bankId)

    fun observeWrongQuestionsForBank(bankId: Long): Flow<List<QuestionWithProgress>> =
        questionDao.observeWrongQuestionsForBank(bankId)

    /**
     * A name that is blank after trimming is dropped without any signal. Priority is clamped to
     * 1..3, so 5 is stored as 3 and 0 as 1.
     */
    suspend fun addGoal(
        name: String,
        description: String,
        deadline: LocalDate?,
        priority: Int,
        status: GoalStatus
    ) {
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
     * Trims the name the same way addGoal stores it, so " Math " finds a goal saved as "Math".
     */
    suspend fun hasGoalNamed(name: String): Boolean =
        goalDao.countByName(name.trim()) > 0

    /**
     * The require throws IllegalArgumentException inside the transaction. Nothing is inserted, and
     * the exception reaches the caller with the message shown. payload.goalName is compared and
     * stored exactly as given, without trimming.
     */
    suspend fun importGoalWithTasks(payload: GoalTaskImportPayload): GoalTaskImportResult =
        database.withTransaction {
            require(goalDao.countByName(payload.goalName) == 0) {
                "已存在同名目标“${payload.goalName}”，请修改文件中的 goal.name"
            }
            val goalId = goalDao.insert(
                GoalEntity(
                    name = payload.goalName,
                    description = payload.goalDescription,
                    deadline = payload.goalDeadline,
                    priority = payload.goalPriority,
                    status = GoalStatus.Active,
                ),
            )
            // Inserts the tasks after the goal, because they need its generated id. The returned
            // entities already carry their own generated ids.
            val tasks = insertImportedTasks(goalId, payload)
            GoalTaskImportResult(goalId = goalId, tasks = tasks)
        }

    /**
     * Returns the number of tasks moved over from the source goal. Any require or error inside
     * throws and rolls back every change.
     */
    suspend fun mergeGoals(targetGoalId: Long, sourceGoalId: Long, mergedName: String): Int =
        database.withTransaction {
            // Named arguments, so the two goal ids cannot be swapped by position.
            mergeGoalsTransaction(targetGoalId = targetGoalId, sourceGoalId = sourceGoalId, mergedName = mergedName)
        }

    /**
     * Renames the existing goal and adds the imported tasks to it in one transaction. A missing
     * goal throws IllegalStateException, and a blank name throws IllegalArgumentException, before
     * any write. The name check against other goals that importGoalWithTasks does is not done
     * here.
     */
    suspend fun mergeGoalWithImport(targetGoalId: Long, payload: GoalTaskImportPayload, mergedName: String): GoalTaskImportResult =
        database.withTransaction {
            val goal = goalDao.getById(targetGoalId) ?: error("要合并的目标已不存在")
            val name = mergedName.trim()
            require(name.isNotEmpty()) { "合并后的目标名称不能为空" }
            goalDao.update(goal.copy(name = name))
            val tasks = insertImportedTasks(targetGoalId, payload)
            GoalTaskImportResult(goalId = targetGoalId, tasks = tasks)
        }

    /**
     * Returns null without writing when the trimmed title is blank or estimatedMinutes is zero or
     * negative. On success it returns the inserted entity. This method opens no transaction, so
     * the renumbering inside nextTaskManualOrder and the insert commit separately.
     */
    suspend fun addTask(
        title: String,
        notes: String,
        parentTaskId: Long?,
        goalId: Long?,
        estimatedMinutes: Int,
        scheduledDate: LocalDate?,
        deadline: LocalDate?,
        priority: Int,
        reminderAt: Long?,
        deadlineReminderAt: Long?,
    ): StudyTaskEntity? {
        val cleanTitle = title.trim()
        if (cleanTitle.isEmpty() || estimatedMinutes <= 0) {
            return null
        }
        val cleanNotes = notes.trim()
        // Computed before the insert, so the new task is not yet among the day's tasks. On a
        // manually ordered day with 3 tasks it gets order 3, the last place.
        val order = nextTaskManualOrder(scheduledDate)
        val entity = StudyTaskEntity(
            goalId = goalId,
            scheduledDate = scheduledDate,
            title = cleanTitle,
            notes = cleanNotes,
            tags = "",
            parentTaskId = parentTaskId,
            priority = priority,
            estimatedMinutes = estimatedMinutes,
            deadline = deadline,
            manualOrder = order,
            reminderAt = reminderAt,
            deadlineReminderAt = deadlineReminderAt,
        )
        val id = taskDao.insert(entity)
        // Copies in the generated id, so callers get the stored row without reading it again.
        return entity.copy(id = id)
    }

    /**
     * Validation runs before the transaction, so an invalid edit writes nothing. Notes are trimmed
     * inside updateTaskTransaction, not here.
     */
    suspend fun updateTask(
        task: StudyTaskEntity,
        title: String,
        notes: String,
        parentTaskId: Long?,
        goalId: Long?,
        estimatedMinutes: Int,
        scheduledDate: LocalDate?,
        deadline: LocalDate?,
        priority: Int,
        reminderAt: Long?,
        deadlineReminderAt: Long?,
    ) {
        val cleanTitle = title.trim()
        if (cleanTitle.isEmpty() || estimatedMinutes <= 0) {
            return
        }
        database.withTransaction {
            updateTaskTransaction(
                task = task, title = cleanTitle, notes = notes, goalId = goalId, parentTaskId = parentTaskId,
                estimatedMinutes = estimatedMinutes, scheduledDate = scheduledDate, deadlineDate = deadline,
                priority = priority, reminderAt = reminderAt, deadlineReminderAt = deadlineReminderAt
            )
        }
    }

    /**
     * Outcome of completeTaskById. Completed means both the status change and the session row were
     * written. AlreadyCompleted and InvalidMinutes write nothing, and Unavailable covers a stale
     * request, a missing or replaced row, an archived task, or a non-pending task when pendingOnly
     * is set.
     */
    enum class CompletionResult {
        Completed,
        AlreadyCompleted,
        Unavailable,
        InvalidMinutes
    }

    /**
     * Expects the complete new order of one day's tasks. The date comes from the first element, an
     * empty list returns at once, and each task's list index becomes its manualOrder.
     */
    suspend fun reorderTasks(tasks: List<StudyTaskEntity>) {
        val date = tasks.firstOrNull()?.scheduledDate ?: return
        database.withTransaction {
            val currentIds = taskDao.getTasksForDate(date).map(StudyTaskEntity::id)
            val reorderedIds = tasks.map(StudyTaskEntity::id)
            // For example, current ids [1,2,3,4] and new ids [1,3,2,4] give the range 1..2, so
            // only task 3 is written with order 1 and task 2 with order 2. Identical lists give
            // null and no writes.
            val changedRange = changedOrderRange(currentIds, reorderedIds) ?: return@withTransaction

            // Only the positions inside the changed range get a new manual order.
            tasks.forEachIndexed { index, task ->
                if (index in changedRange) {
                    taskDao.updateManualOrder(task.id, index)
                }
            }
        }
    }

    /**
     * Copies every field except the ones reset here, so goal, notes, dates, estimate, priority and
     * deadlineReminderAt carry over. Clearing checkInTemplateId keeps the copy from being treated
     * as a template instance by syncCheckInTasks or deleteTask.
     */
    suspend fun duplicateTask(task: StudyTaskEntity) {
        taskDao.insert(
            task.copy(
                id = 0,
                title = "${task.title}（副本）",
                status = TaskStatus.Pending,
                checkInTemplateId = null,
                completedAt = null,
                createdAt = System.currentTimeMillis(),
                manualOrder = nextTaskManualOrder(task.scheduledDate),
                isArchived = false,
                reminderAt = null
            )
        )
    }

    suspend fun setTaskArchived(task: StudyTaskEntity, archived: Boolean) {
        taskDao.update(task.copy(isArchived = archived))
    }

    /**
     * Tasks that are already Completed are filtered out. Each remaining task is recorded with its
     * own estimatedMinutes as the session length.
     */
    suspend fun completeTasks(tasks: List<StudyTaskEntity>) {
        database.withTransaction {
            completeTasksInTransaction(tasks)
        }
    }

    /**
     * Only Pending tasks that have a scheduled date are moved, each by one day.
     */
    suspend fun postponeTasks(tasks: List<StudyTaskEntity>) {
        database.withTransaction {
            postponeTasksInTransaction(tasks)
        }
    }

    suspend fun archiveTasks(tasks: List<StudyTaskEntity>) {
        database.withTransaction {
            archiveTasksInTransaction(tasks)
        }
    }

    suspend fun deleteTask(task: StudyTaskEntity) {
        database.withTransaction {
            deleteTaskInTransaction(task)
        }
    }

    /**
     * Zero or negative minutes record nothing. The session ends now and starts that many minutes
     * earlier, so 25 minutes gives startedAt = now − 1,500,000 ms. The 60_000L literal makes the
     * product a Long. The task's status is left untouched.
     */
    suspend fun recordFocusSession(task: StudyTaskEntity, actualMinutes: Int) {
        val minutes = actualMinutes.takeIf { it > 0 } ?: return
        val completedAt = System.currentTimeMillis()
        val startedAt = completedAt - minutes * 60_000L
        sessionDao.insert(
            StudySessionEntity(
                taskId = task.id,
                goalId = task.goalId,
                startedAt = startedAt,
                endedAt = completedAt,
                durationMinutes = minutes
            )
        )
    }

    /**
     * Discards the CompletionResult, so callers of this overload cannot tell whether anything was
     * written.
     */
    suspend fun completeTask(task: StudyTaskEntity, actualMinutes: Int) {
        completeTaskById(task.id, actualMinutes)
    }

    /**
     * The defaults complete any non-archived, non-completed task using its estimate.
     * isCurrentRequest is evaluated inside the transaction, so a caller can cancel a completion
     * that has gone stale right up to the write.
     */
    suspend fun completeTaskById(
        taskId: Long,
        actualMinutes: Int? = null,
        pendingOnly: Boolean = false,
        expectedCreatedAt: Long? = null,
        isCurrentRequest: () -> Boolean = { true }
    ): CompletionResult {
        return database.withTransaction {
            completeTaskByIdInTransaction(
                taskId = taskId,
                actualMinutes = actualMinutes,
                pendingOnly = pendingOnly,
                expectedCreatedAt = expectedCreatedAt,
                isCurrentRequest = isCurrentRequest
            )
        }
    }

    /**
     * Moves a task from its date to the next day and places it last in that day's manual order.
     * Completed or undated tasks are left as they are. The status is forced back to Pending and
     * completedAt is cleared.
     */
    suspend fun postponeTask(task: StudyTaskEntity) {
        if (task.status == TaskStatus.Completed) return
        val originalDate = task.scheduledDate ?: return
        val newDate = originalDate.plusDays(1)
        database.withTransaction {
            // Computed inside the transaction while the task still sits on its original date, so
            // on an ordered target day it gets that day's task count as its position.
            val manualOrder = nextTaskManualOrder(newDate)
            val checkInTemplateId = task.checkInTemplateId
            // Recording the original date as deleted keeps syncCheckInTasks from generating a
            // fresh instance for the day this one left.
            if (checkInTemplateId != null) {
                // Mark the original date as removed for the check-in template.
                checkInDeletedDateDao.insert(
                    CheckInDeletedDateEntity(checkInTemplateId, originalDate)
                )
            }
            // This event feeds observePostponeCountBetween. syncCheckInTasks also uses it, through
            // countTargetForTask, to tell moved-in tasks from a day's own instance.
            taskPostponeEventDao.insert(
                TaskPostponeEventEntity(
                    taskId = task.id,
                    originalDate = originalDate,
                    targetDate = newDate
                )
            )
            // Shifts an existing reminder by 86,400,000 ms, one day. A null reminder stays null.
            val reminderAt = task.reminderAt?.plus(java.util.concurrent.TimeUnit.DAYS.toMillis(1))
            taskDao.updateScheduleAndStatus(
                taskId = task.id,
                scheduledDate = newDate,
                status = TaskStatus.Pending,
                completedAt = null,
                manualOrder = manualOrder,
                reminderAt = reminderAt
            )
        }
    }

    /**
     * Sets the task back to Pending and clears completedAt. Sessions written at completion are not
     * removed.
     */
    suspend fun restoreTask(taskId: Long) {
        taskDao.updateStatus(taskId, TaskStatus.Pending, null)
    }

    /**
     * Follows the same rules as addGoal: a blank trimmed name changes nothing, and priority is
     * clamped to 1..3.
     */
    suspend fun updateGoal(
        goal: GoalEntity,
        name: String,
        description: String,
        deadline: LocalDate?,
        priority: Int,
        status: GoalStatus
    ) {
        val trimmedName = name.trim()
        if (trimmedName.isEmpty()) return
        goalDao.update(
            goal.copy(
                name = trimmedName,
                description = description.trim(),
                deadline = deadline,
                priority = priority.coerceIn(1, 3),
                status = status
            )
        )
    }

    /**
     * Returns the ids of the deleted tasks. The list is empty when deleteTasks is false and the
     * tasks are only detached.
     */
    suspend fun deleteGoal(goalId: Long, deleteTasks: Boolean): List<Long> = database.withTransaction {
        deleteGoalInTransaction(deleteTasks, goalId)
    }

    /**
     * Returns the ids that were removed, or the empty list without touching anything when the goal
     * has no unfinished tasks. Parent references are cleared before the delete, so surviving tasks
     * do not point at rows that no longer exist.
     */
    suspend fun deleteUnfinishedTasksForGoal(goalId: Long): List<Long> = database.withTransaction {
        val ids = taskDao.getUnfinishedIdsByGoalId(goalId)
        if (ids.isEmpty()) return@withTransaction ids

        val now = System.currentTimeMillis()

        // 按目标清理：只停用该目标下未完成任务关联的模板。
        checkInTemplateDao.stopTemplatesForUnfinishedTasksInGoal(goalId, now)
        sessionDao.deleteSessionsForUnfinishedTasksInGoal(goalId)
        taskDao.clearParentReferencesToUnfinishedGoalTasks(goalId)
        taskDao.deleteUnfinishedByGoalId(goalId)
        ids
    }

    /**
     * A blank trimmed title or non-positive minutes inserts nothing. A null weekdaysCsv is stored
     * as an empty string, and intervalDays is clamped to 1..365, so 0 becomes 1.
     */
    suspend fun addCheckInTemplate(
        title: String,
        goalId: Long?,
        estimatedMinutes: Int,
        priority: Int,
        startDate: LocalDate,
        endDate: LocalDate?,
        recurrenceType: RecurrenceType,
        weekdaysCsv: String?,
        intervalDays: Int
    ) {
        val cleanTitle = title.trim()
        if (cleanTitle.isEmpty() || estimatedMinutes <= 0) return

        // 结束日期早于开始日期时，按开始日期处理。
        val safeEndDate = endDate?.let { if (it.isBefore(startDate)) startDate else it }

        checkInTemplateDao.insert(
            CheckInTaskTemplateEntity(
                title = cleanTitle,
                goalId = goalId,
                estimatedMinutes = estimatedMinutes,
                priority = priority,
                startDate = startDate,
                endDate = safeEndDate,
                recurrenceType = recurrenceType,
                weekdaysCsv = weekdaysCsv.orEmpty(),
                intervalDays = intervalDays.coerceIn(1, 365)
            )
        )
        // Fills the template's days from its start date through today.
        syncCheckInTasks(LocalDate.now())
    }

    /**
     * The template's startDate cannot be changed here. The sync that follows only inserts missing
     * instances, so tasks already generated keep their old title, minutes and priority.
     */
    suspend fun updateCheckInTemplate(
        template: CheckInTaskTemplateEntity,
        title: String,
        goalId: Long?,
        estimatedMinutes: Int,
        priority: Int,
        endDate: LocalDate?,
        recurrenceType: RecurrenceType,
        weekdaysCsv: String?,
        intervalDays: Int
    ) {
        val cleanTitle = title.trim()
        if (cleanTitle.isEmpty() || estimatedMinutes <= 0) return

        // 结束日期早于模板开始日期时，按模板开始日期处理。
        val safeEndDate = endDate?.let { if (it.isBefore(template.startDate)) template.startDate else it }

        val updatedTemplate = template.copy(
            title = cleanTitle,
            goalId = goalId,
            estimatedMinutes = estimatedMinutes,
            priority = priority,
            endDate = safeEndDate,
            recurrenceType = recurrenceType,
            weekdaysCsv = weekdaysCsv.orEmpty(),
            intervalDays = intervalDays.coerceIn(1, 365)
        )
        checkInTemplateDao.update(updatedTemplate)

        // 从开始日期到今天重新同步打卡任务。
        syncCheckInTasks(LocalDate.now())
    }

    suspend fun stopCheckInTemplate(templateId: Long) {
        // The stop time is the current epoch millis.
        checkInTemplateDao.stopTemplate(templateId = templateId, stoppedAt = System.currentTimeMillis())
    }

    /**
     * For every active template, walks day by day from startDate to the earlier of today and
     * endDate. It inserts one task for each occurrence that is neither marked deleted nor already
     * covered by an instance. All the inserts share one transaction, and each pass costs one
     * iteration per day since the template started.
     */
    suspend fun syncCheckInTasks(today: LocalDate) {
        database.withTransaction {
            // Reactivation runs first, so templates it revives are included in getActiveTemplates
            // just below.
            checkInTemplateDao.reactivateTemplatesStoppedByCompletedInstance()
            val templates = checkInTemplateDao.getActiveTemplates()
            for (template in templates) {
                // With today = day 10 and endDate = day 5, the walk ends on day 5. A null endDate
                // is dropped by listOfNotNull, so the walk ends today.
                val end = listOfNotNull(today, template.endDate).min()
                // Skips templates whose start date is still in the future or after their end.
                if (end.isBefore(template.startDate)) continue
                var checkInDate = template.startDate
                while (!checkInDate.isAfter(end)) {
                    if (template.shouldOccurOn(checkInDate)) {
                        // Dates that deleteTask or postponeTask recorded for this template are
                        // never refilled.
                        val deleted = checkInDeletedDateDao.countForDate(template.id, checkInDate) > 0
                        // An instance counts only if it is not the target of a postponement.
                        val hasCompletedInstance =
                            taskDao.getCheckInInstances(template.id, checkInDate).any { task ->
                                taskPostponeEventDao.countTargetForTask(task.id, checkInDate) == 0
                            }
                        // An instance that was postponed onto this date does not count, so the
                        // date still receives its own instance next to the moved one.
                        if (!deleted && !hasCompletedInstance) {
                            taskDao.insert(
                                StudyTaskEntity(
                                    goalId = template.goalId,
                                    title = template.title,
                                    scheduledDate = checkInDate,
                                    estimatedMinutes = template.estimatedMinutes,
                                    priority = template.priority,
                                    checkInTemplateId = template.id,
                                    manualOrder = nextTaskManualOrder(checkInDate)
                                )
                            )
                        }
                    }
                    checkInDate = checkInDate.plusDays(1)
                }
            }
        }
    }

    /**
     * Requires either a non-blank note or a non-blank image URI. A blank URI is stored as null,
     * and tags are always reset to an empty string.
     */
    suspend fun addMealEntry(
        note: String,
        imageUri: String?,
        entryDate: LocalDate,
        mealType: MealType,
        eatenAt: String
    ) {
        val cleanNote = note.trim()
        if (cleanNote.isEmpty() && imageUri.isNullOrBlank()) return
        mealEntryDao.insert(
            MealEntryEntity(
                entryDate = entryDate,
                note = cleanNote,
                imageUri = imageUri?.takeIf { it.isNotBlank() },
                mealType = mealType,
                eatenAt = eatenAt,
                tags = ""
            )
        )
    }

    /**
     * Uses the same note-or-image rule as addMealEntry. entryDate is kept from the existing entry.
     */
    suspend fun updateMealEntry(
        entry: MealEntryEntity,
        note: String,
        imageUri: String?,
        mealType: MealType,
        eatenAt: String
    ) {
        val cleanNote = note.trim()
        if (cleanNote.isEmpty() && imageUri.isNullOrBlank()) return
        mealEntryDao.update(
            entry.copy(
                note = cleanNote,
                imageUri = imageUri?.takeIf { it.isNotBlank() },
                mealType = mealType,
                eatenAt = eatenAt,
                tags = ""
            )
        )
    }

    suspend fun deleteMealEntry(entryId: Long) {
        mealEntryDao.deleteById(entryId)
    }

    /**
     * Returns 0L without writing when the trimmed name is blank or the list is empty. Otherwise it
     * returns the new bank id. questionCount is taken from the list size, and each question's
     * sortOrder is its index in the list.
     */
    suspend fun importQuestionBank(
        name: String,
        description: String,
        questions: List<QuestionImportItem>,
        folderId: Long?,
    ): Long {
        val cleanName = name.trim()
        if (cleanName.isEmpty() || questions.isEmpty()) {
            return 0L
        }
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
        // The answer time is the current epoch millis.
        questionProgressDao.recordAnswer(
            questionId = questionId,
            isCorrect = isCorrect,
            answeredAt = System.currentTimeMillis(),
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

    /**
     * Fails with IllegalArgumentException for a blank name or a name already used under the same
     * parent. On success the Result holds the new folder id.
     */
    suspend fun createQuestionBankFolder(
        parentFolderId: Long?,
        name: String,
    ): Result<Long> {
        val cleanName = name.trim()
        if (cleanName.isEmpty()) return Result.failure(IllegalArgumentException("文件夹名称不能为空"))
        if (questionBankFolderDao.countByNameInParent(parentFolderId, cleanName) > 0) {
            return Result.failure(IllegalArgumentException("同一目录下已存在同名文件夹"))
        }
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
        val folder = questionBankFolderDao.getById(folderId)
            ?: return Result.failure(IllegalArgumentException("文件夹不存在"))
        val cleanName = name.trim()
        if (cleanName.isEmpty()) return Result.failure(IllegalArgumentException("文件夹名称不能为空"))
        // Passing folderId as the excluded id keeps a rename to the folder's own current name from
        // counting as a clash.
        if (questionBankFolderDao.countByNameInParent(folder.parentFolderId, cleanName, folderId) > 0) {
            return Result.failure(IllegalArgumentException("同一目录下已存在同名文件夹"))
        }
        questionBankFolderDao.update(folder.copy(name = cleanName))
        return Result.success(Unit)
    }

    suspend fun deleteQuestionBankFolder(folderId: Long): QuestionLibraryDeleteResult =
        database.withTransaction {
            // Linked sets keep ids in deletion order. A folder id that does not exist yields two
            // empty sets.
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

    /**
     * Exceptions thrown by the checks abort the transaction, which rolls back, and runCatching
     * turns them into Result.failure.
     */
    suspend fun moveQuestionBankFolder(
        folderId: Long,
        parentFolderId: Long?
    ): Result<Unit> = runCatching {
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
            // The target is checked once, before anything moves. If any later move throws, the
            // whole batch rolls back.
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

    suspend fun reorderQuestionBankFolders(folderIds: List<Long>) {
        // The parent is looked up outside the transaction from the first id. If that folder is
        // missing, the lookup gives null and the list is compared with the null-parent children.
        val parentFolderId = folderIds.firstOrNull()?.let { questionBankFolderDao.getById(it)?.parentFolderId }
        database.withTransaction {
            val currentIds = questionBankFolderDao.getChildren(parentFolderId).map { it.id }
            // Only rewrite the sort order of the positions that actually moved.
            val changedRange = changedOrderRange(currentIds, folderIds) ?: return@withTransaction
            folderIds.forEachIndexed { index, id ->
                if (index in changedRange) {
                    questionBankFolderDao.updateSortOrder(folderId = id, sortOrder = index)
                }
            }
        }
    }

    suspend fun reorderQuestionBanks(bankIds: List<Long>) {
        // The folder comes from the first bank. An empty list writes nothing, for the same reason
        // as in reorderQuestionBankFolders.
        val folderId = bankIds.firstOrNull()?.let { questionBankDao.getById(it)?.folderId }
        database.withTransaction {
            val currentIds = questionBankDao.getInFolderOrdered(folderId).map { it.id }
            val changedRange = changedOrderRange(currentIds, bankIds) ?: return@withTransaction
            bankIds.forEachIndexed { index, id ->
                if (index in changedRange) {
                    questionBankDao.updateSortOrder(bankId = id, sortOrder = index)
                }
            }
        }
    }

    /**
     * Only blankness is checked. Duplicate bank names are allowed.
     */
    suspend fun renameQuestionBank(bankId: Long, name: String): Result<Unit> {
        val cleanName = name.trim()
        if (cleanName.isEmpty()) {
            return Result.failure(IllegalArgumentException("题库名称不能为空"))
        }
        questionBankDao.rename(bankId, cleanName)
        return Result.success(Unit)
    }

    suspend fun moveQuestionBank(bankId: Long, folderId: Long?) {
        database.withTransaction { moveQuestionBankInTransaction(bankId, folderId) }
    }

    suspend fun deleteQuestionBank(bankId: Long) {
        database.withTransaction { deleteQuestionBankFullyInTransaction(bankId) }
    }

    /**
     * Moving a bank into the folder it is already in is a no-op. The new order is computed in the
     * target folder first, so the bank lands after its new siblings.
     */
    private suspend fun moveQuestionBankInTransaction(bankId: Long, folderId: Long?) {
        val bank = questionBankDao.getById(bankId) ?: return
        if (bank.folderId == folderId) return
        val sortOrder = nextQuestionBankSortOrder(folderId)
        questionBankDao.moveToFolder(bankId, folderId, sortOrder)
    }

    /**
     * Checks run in order: the folder exists, the parent actually changes, the target exists, the
     * move creates no cycle, and there is no name clash. Only then does the folder move, appended
     * to the new parent's order.
     */
    private suspend fun moveQuestionBankFolderInTransaction(folderId: Long, parentFolderId: Long?) {
        val folder = questionBankFolderDao.getById(folderId)
            ?: throw IllegalArgumentException("文件夹不存在")
        if (folder.parentFolderId == parentFolderId) return
        validateQuestionFolderTarget(parentFolderId)
        // A folder may not become its own parent or be moved below one of its descendants.
        if (parentFolderId == folderId) {
            throw IllegalArgumentException("不能移动到自身或子文件夹中")
        }
        // The walk starts at the target and climbs upward. With A > B > C, moving A under C visits
        // C, then B, then A, and so the move is refused.
        if (isQuestionFolderDescendantOf(parentFolderId, folderId)) {
            throw IllegalArgumentException("不能移动到自身或子文件夹中")
        }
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
        // Renumbers the former siblings so the gap left by the moved folder closes back to 0..n-1.
        normalizeQuestionBankFolderSortOrder(oldParent)
    }

    /**
     * A null target is accepted without a lookup.
     */
    private suspend fun validateQuestionFolderTarget(folderId: Long?) {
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
            if (currentFolderId == ancestorFolderId) {
                return true
            }
            currentFolderId = questionBankFolderDao.getById(currentFolderId)?.parentFolderId
        }
        return false
    }

    /**
     * Deletes progress, then questions, then the bank, so dependent rows go before their owner.
     * Returns false without writing when the bank is missing, which lets callers record only the
     * ids that were really deleted.
     */
    internal suspend fun deleteQuestionBankFullyInTransaction(bankId: Long): Boolean {
        if (questionBankDao.getById(bankId) == null) {
            return false
        }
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
        questionBankFolderDao.deleteById(folderId)
        deletedFolderIds += folderId
    }

    // Returns null when no sibling has a sort order yet; otherwise renumbers the siblings
    // 0..n-1 and returns the next free position.
    private suspend fun nextQuestionBankSortOrder(folderId: Long?): Int? {
        val siblings = questionBankDao.getInFolderOrdered(folderId)
        val allLegacy = siblings.all { it.sortOrder == null }
        if (allLegacy) return null
        siblings.forEachIndexed { idx, b ->
            if (b.sortOrder != idx) {
                questionBankDao.updateSortOrder(b.id, idx)
            }
        }
        return siblings.size
    }

    // Returns null when no sibling has a sort order yet; otherwise renumbers the siblings
    // 0..n-1 and returns the next free position.
    private suspend fun nextQuestionBankFolderSortOrder(parentFolderId: Long?): Int? {
        val siblings = questionBankFolderDao.getChildren(parentFolderId)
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
        if (siblings.all { it.sortOrder == null }) return
        siblings.forEachIndexed { idx, f ->
            if (f.sortOrder != idx) {
                questionBankFolderDao.updateSortOrder(f.id, idx)
            }
        }
    }

    /**
     * Each task is inserted before the next one is built, so nextTaskManualOrder sees earlier
     * imports. Two imported tasks on the same ordered day get consecutive positions. The returned
     * entities carry their generated ids.
     */
    private suspend fun insertImportedTasks(
        goalId: Long,
        payload: GoalTaskImportPayload
    ): List<StudyTaskEntity> =
        payload.tasks.map { item ->
            StudyTaskEntity(
                goalId = goalId,
                title = item.title,
                notes = item.notes,
                tags = "",
                estimatedMinutes = item.estimatedMinutes,
                scheduledDate = item.scheduledDate,
                deadline = item.deadline,
                priority = item.priority,
                status = TaskStatus.Pending,
                manualOrder = nextTaskManualOrder(item.scheduledDate),
                isArchived = false,
                reminderAt = item.reminderAt,
                deadlineReminderAt = item.deadlineReminderAt
            ).let { prepared ->
                prepared.copy(
                    id = taskDao.insert(prepared)
                )
            }
        }

    // Renumbers the day's tasks when the day uses a manual order and returns the next free position;
    // returns null when there is no date or no task of that day has a manual order.
    private suspend fun nextTaskManualOrder(scheduledDate: LocalDate?): Int? {
        if (scheduledDate == null) {
            return null
        }

        val tasks = taskDao.getTasksForDate(scheduledDate)
        val hasManualOrder = tasks.any { it.manualOrder != null }
        if (!hasManualOrder) {
            return null
        }

        // For manual orders [null, 0, 7] in getTasksForDate order, all three rows are rewritten to
        // 0, 1 and 2, and the method returns 3.
        tasks.forEachIndexed { index, task ->
            if (task.manualOrder != index) {
                taskDao.updateManualOrder(task.id, index)
            }
        }
        return tasks.size
    }

    /**
     * Each task goes through completeTaskById with its defaults. An archived task or one with a
     * non-positive estimate is skipped by those checks without stopping the rest.
     */
    private suspend fun completeTasksInTransaction(tasks: List<StudyTaskEntity>) {
        tasks
            .filter { task -> task.status != TaskStatus.Completed }
            .forEach { task -> completeTask(task, task.estimatedMinutes) }
    }

    /**
     * postponeTask skips only Completed or undated tasks. This filter narrows the batch further to
     * Pending tasks.
     */
    private suspend fun postponeTasksInTransaction(tasks: List<StudyTaskEntity>) {
        tasks
            .filter { it.status == TaskStatus.Pending && it.scheduledDate != null }
            .forEach { postponeTask(it) }
    }

    /**
     * Writes a full copy of each entity with only the archived flag changed.
     */
    private suspend fun archiveTasksInTransaction(tasks: List<StudyTaskEntity>) {
        tasks.forEach { task ->
            taskDao.update(task.copy(isArchived = true))
        }
    }

    /**
     * A check-in instance leaves a deleted-date record behind, so syncCheckInTasks does not bring
     * it back. The task's sessions are deleted before the task row.
     */
    private suspend fun deleteTaskInTransaction(task: StudyTaskEntity) {
        if (task.checkInTemplateId != null && task.scheduledDate != null) {
            checkInDeletedDateDao.insert(
                CheckInDeletedDateEntity(
                    templateId = task.checkInTemplateId,
                    date = task.scheduledDate
                )
            )
        }
        sessionDao.deleteSessionsForTask(task.id)
        taskDao.deleteById(task.id)
    }

    /**
     * Checks run in a fixed order before any write: request still current, row present, row
     * unchanged, not already completed, available, positive duration. Only after all of them does
     * it write the status and one session.
     */
    private suspend fun completeTaskByIdInTransaction(
        isCurrentRequest: () -> Boolean,
        taskId: Long,
        expectedCreatedAt: Long?,
        pendingOnly: Boolean,
        actualMinutes: Int?
    ): CompletionResult {
        if (!isCurrentRequest()) {
            return CompletionResult.Unavailable
        }

        val task = taskDao.getById(taskId) ?: return CompletionResult.Unavailable
        // A createdAt that differs from the caller's value means the row now under this id is not
        // the one the caller saw, so nothing is written.
        if (expectedCreatedAt != null && expectedCreatedAt != task.createdAt) {
            return CompletionResult.Unavailable
        }
        if (task.status == TaskStatus.Completed) {
            return CompletionResult.AlreadyCompleted
        }
        if (task.isArchived || (pendingOnly && task.status != TaskStatus.Pending)) {
            return CompletionResult.Unavailable
        }

        // Only a null actualMinutes falls back to the estimate. An explicit 0 returns
        // InvalidMinutes.
        val duration = actualMinutes ?: task.estimatedMinutes
        if (duration <= 0) {
            return CompletionResult.InvalidMinutes
        }

        val now = System.currentTimeMillis()
        // A scheduled task's session ends on its scheduled date at the current time of day.
        val sessionClock = task.scheduledDate?.let { scheduledDate ->
            scheduledDate
                .atTime(LocalTime.now())
                .atZone(ZoneId.systemDefault())
                .toInstant()
                .toEpochMilli()
        } ?: now

        taskDao.updateStatus(task.id, TaskStatus.Completed, now)
        sessionDao.insert(
            StudySessionEntity(
                taskId = task.id,
                goalId = task.goalId,
                startedAt = sessionClock - duration * 60_000L,
                endedAt = sessionClock,
                durationMinutes = duration
            )
        )
        return CompletionResult.Completed
    }

    /**
     * The ids are read before anything is deleted. With deleteTasks the goal's tasks and sessions
     * go away; without it they are detached from the goal and kept. Templates are detached either
     * way, and with deleteTasks they are also stopped first.
     */
    private suspend fun deleteGoalInTransaction(deleteTasks: Boolean, goalId: Long): List<Long> {
        val affectedTaskIds = if (deleteTasks) {
            taskDao.getIdsByGoalId(goalId)
        } else {
            emptyList()
        }

        if (deleteTasks) {
            checkInTemplateDao.stopTemplatesForGoal(goalId, System.currentTimeMillis())
            sessionDao.deleteSessionsForGoal(goalId)
            taskDao.clearParentReferencesToGoalTasks(goalId)
            taskDao.deleteByGoalId(goalId)
        } else {
            taskDao.clearGoalFromTasks(goalId)
            sessionDao.clearGoalFromSessions(goalId)
        }
        checkInTemplateDao.clearGoalFromTemplates(goalId)
        goalDao.deleteById(goalId)
        return affectedTaskIds
    }

    /**
     * 将目标 B 的学习记录、任务与打卡模板全部改绑到目标 A，
     * 以合并后的名称更新目标 A，并删除目标 B。
     * 返回从 B 迁移过来的学习任务数。
     */
    private suspend fun mergeGoalsTransaction(
        targetGoalId: Long,
        sourceGoalId: Long,
        mergedName: String
    ): Int {
        // All checks run before the first write. A failed require or error throws and rolls back
        // the surrounding transaction.
        require(targetGoalId != sourceGoalId) { "不能合并同一个目标" }
        val targetGoal: GoalEntity = goalDao.getById(targetGoalId) ?: error("目标 A 已不存在")
        goalDao.getById(sourceGoalId) ?: error("目标 B 已不存在")
        val cleanName = mergedName.trim()
        require(cleanName.isNotEmpty()) { "合并后的目标名称不能为空" }

        // Counted before the move, since afterwards the source goal has no tasks left.
        val migratedTaskIds = taskDao.getIdsByGoalId(sourceGoalId)
        val migratedTaskCount = migratedTaskIds.size

        sessionDao.moveSessionsToGoal(sourceGoalId = sourceGoalId, targetGoalId = targetGoalId)
        taskDao.moveTasksToGoal(sourceGoalId = sourceGoalId, targetGoalId = targetGoalId)
        checkInTemplateDao.moveTemplatesToGoal(sourceGoalId = sourceGoalId, targetGoalId = targetGoalId)
        goalDao.update(targetGoal.copy(name = cleanName))
        goalDao.deleteById(sourceGoalId)

        return migratedTaskCount
    }

    private suspend fun deleteQuestionLibraryItemsInTransaction(
        bankIds: Set<Long>,
        folderIds: Set<Long>
    ): QuestionLibraryDeleteResult {
        val deletedBankIds = linkedSetOf<Long>()
        val deletedFolderIds = linkedSetOf<Long>()

        // Banks are deleted first, then folder trees. A bank selected on its own and also inside a
        // selected folder is deleted once, because the second attempt returns false or finds it
        // gone.
        bankIds.forEach { bankId ->
            if (deleteQuestionBankFullyInTransaction(bankId)) {
                deletedBankIds.add(bankId)
            }
        }
        folderIds.forEach { folderId ->
            deleteQuestionBankFolderTree(folderId, deletedBankIds, deletedFolderIds)
        }

        return QuestionLibraryDeleteResult(
            deletedBankIds = deletedBankIds,
            deletedFolderIds = deletedFolderIds
        )
    }

    private suspend fun updateTaskTransaction(
        task: StudyTaskEntity,
        title: String,
        notes: String,
        goalId: Long?,
        parentTaskId: Long?,
        estimatedMinutes: Int,
        scheduledDate: LocalDate?,
        deadlineDate: LocalDate?,
        priority: Int,
        reminderAt: Long?,
        deadlineReminderAt: Long?
    ) {
        taskDao.update(
            task.copy(
                title = title,
                notes = notes.trim(),
                goalId = goalId,
                // A task cannot be its own parent
                parentTaskId = parentTaskId?.takeIf { it != task.id },
                estimatedMinutes = estimatedMinutes,
                scheduledDate = scheduledDate,
                deadline = deadlineDate,
                priority = priority,
                manualOrder = if (task.scheduledDate == scheduledDate) task.manualOrder else nextTaskManualOrder(scheduledDate),
                reminderAt = reminderAt,
                deadlineReminderAt = deadlineReminderAt
            )
        )
        // Moves the task's sessions to the new goal as well, so the per-goal minute totals follow
        // the task.
        sessionDao.updateGoalForTaskSessions(task.id, goalId)
    }
}

/**
 * Returns the smallest index range that covers every changed position. Lists of different sizes
 * return the whole target range, and equal lists return null. For [1,2,3,4,5] against [1,4,3,2,5]
 * it returns 1..3, so index 2 is rewritten even though it did not change.
 */
internal fun changedOrderRange(currentIds: List<Long>, targetIds: List<Long>): IntRange? {
    if (currentIds.size != targetIds.size) return targetIds.indices
    val changed = targetIds.indices.filter { currentIds[it] != targetIds[it] }
    return changed.takeIf { it.isNotEmpty() }?.let { it.first()..it.last() }
}

internal fun CheckInTaskTemplateEntity.shouldOccurOn(date: LocalDate): Boolean {
    return when (recurrenceType) {
        RecurrenceType.Daily -> true
        // DayOfWeek values run from 1 for Monday to 7 for Sunday, so 1..5 means Monday to Friday.
        RecurrenceType.Weekdays -> date.dayOfWeek.value in 1..5
        // Matches DayOfWeek enum names such as MONDAY exactly: the comparison is case-sensitive
        // and entries are not trimmed.
        RecurrenceType.SelectedDays -> weekdaysCsv.split(',').filter { it.isNotBlank() }
            .contains(date.dayOfWeek.name)
        // Counts days from startDate. With intervalDays = 3, days 0, 3, 6 and so on after the
        // start match. An interval of 0 or less is treated as 1.
        RecurrenceType.Interval -> ChronoUnit.DAYS.between(startDate, date) %
            intervalDays.coerceAtLeast(1) == 0L
    }
}
