/*
 * Drives StudyRepository over an in-memory AppDatabase and reads results back through its observe
 * flows, through DAO getById or through raw SQL. Tests cover task completion with a single
 * session, postponing, archiving, deleting, goal deletion and merging, and JSON import through
 * GoalTaskImportParser and parseQuestionBankJson. They also cover check-in templates that
 * syncCheckInTasks turns into dated task instances, wrong-book tracking and nested folder
 * deletion. The check-in tests build their dates from LocalDate.now(), because adding a template
 * fills in days up to the real current date.
 */
package com.example.studyplanner.data.repository

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.studyplanner.data.importer.GoalTaskImportParser
import com.example.studyplanner.data.importer.parseQuestionBankJson
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.data.model.GoalStatus
import com.example.studyplanner.data.model.RecurrenceType
import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.model.TaskStatus
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StudyRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var db: AppDatabase
    private lateinit var repo: StudyRepository
    private val day = LocalDate.of(2026, 3, 2)

    @Before
    fun setUp() {
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
        repo = StudyRepository.create(db)
    }

    @After
    fun tearDown() = db.close()

    /**
     * Adds a 30-minute task; the !! expects a stored task, so callers pass non-blank titles, since
     * a blank one returns null.
     */
    private suspend fun addTask(title: String, goalId: Long? = null, date: LocalDate? = day, reminderAt: Long? = null) =
        repo.addTask(title, "", null, goalId, 30, date, null, 2, reminderAt, null)!!

    private suspend fun task(id: Long): StudyTaskEntity? = db.studyTaskDao().getById(id)

    /**
     * addGoal returns no id, so the goal is looked up by name; names must differ within a test.
     */
    private suspend fun goalId(name: String): Long {
        repo.addGoal(name, "", day.plusDays(30), 2, GoalStatus.Active)
        return repo.observeGoals().first().first { it.name == name }.id
    }

    /**
     * Reads durationMinutes straight from study_sessions in id order; generateSequence stops at
     * the first null, once the cursor runs out.
     */
    private fun sessionMinutes(): List<Int> =
        db.openHelper.readableDatabase.query("SELECT durationMinutes FROM study_sessions ORDER BY id").use { c ->
            generateSequence { if (c.moveToNext()) c.getInt(0) else null }.toList()
        }

    @Test
    fun addAndCompleteTaskRecordsSessionOnce() = runBlocking<Unit> {
        // A title of only whitespace returns null and stores nothing.
        assertNull("blank title is not stored", repo.addTask(" ", "", null, null, 30, day, null, 1, null, null))
        val added = addTask("阅读")
        assertEquals(added, task(added.id))

        assertEquals(StudyRepository.CompletionResult.Completed, repo.completeTaskById(added.id, actualMinutes = 25))
        // The second completion reports AlreadyCompleted and adds no session, so exactly one
        // 25-minute row remains.
        assertEquals(StudyRepository.CompletionResult.AlreadyCompleted, repo.completeTaskById(added.id))
        assertEquals(TaskStatus.Completed, task(added.id)!!.status)
        assertEquals(listOf(25), sessionMinutes())
    }

    @Test
    fun completeTaskByIdRejectsStaleOrInvalidRequests() = runBlocking<Unit> {
        val added = addTask("刷题")
        assertEquals(
            StudyRepository.CompletionResult.Unavailable,
            repo.completeTaskById(added.id, expectedCreatedAt = added.createdAt + 1)
        )
        assertEquals(StudyRepository.CompletionResult.InvalidMinutes, repo.completeTaskById(added.id, actualMinutes = 0))
        assertEquals(TaskStatus.Pending, task(added.id)!!.status)
        assertTrue(sessionMinutes().isEmpty())
    }

    @Test
    fun postponeMovesTaskAndReminderToNextDay() = runBlocking<Unit> {
        val added = addTask("背单词", reminderAt = 1_000L)
        // The date moves one day ahead and the reminder moves 86,400,000 ms, from 1,000 to
        // 86,401,000. The postpone is counted on the original date.
        repo.postponeTasks(listOf(added))

        val moved = task(added.id)!!
        assertEquals(day.plusDays(1), moved.scheduledDate)
        assertEquals(1_000L + 24 * 60 * 60 * 1000L, moved.reminderAt)
        assertEquals(1, repo.observePostponeCountBetween(day, day).first())
    }

    @Test
    fun archiveThenDeleteTask() = runBlocking<Unit> {
        val added = addTask("整理笔记")
        repo.completeTask(added, 10)
        repo.archiveTasks(listOf(task(added.id)!!))
        assertTrue(task(added.id)!!.isArchived)
        // Archived tasks drop out of observeTasksForDate.
        assertTrue(repo.observeTasksForDate(day).first().isEmpty())

        repo.deleteTask(task(added.id)!!)
        assertNull(task(added.id))
        assertTrue("sessions go with the task", sessionMinutes().isEmpty())
    }

    @Test
    fun deleteGoalKeepsOrDeletesItsTasks() = runBlocking<Unit> {
        val keep = goalId("保留任务")
        val drop = goalId("删除任务")
        val kept = addTask("保留", keep)
        val dropped = addTask("删除", drop)

        // deleteGoal returns the ids of the tasks it deleted: none when tasks are kept, whose
        // goalId becomes null instead.
        assertEquals(emptyList<Long>(), repo.deleteGoal(keep, deleteTasks = false))
        assertNull(task(kept.id)!!.goalId)
        assertEquals(listOf(dropped.id), repo.deleteGoal(drop, deleteTasks = true))
        assertNull(task(dropped.id))
        assertTrue(repo.observeGoals().first().isEmpty())
    }

    @Test
    fun mergeGoalsMovesTasksAndDeletesSource() = runBlocking<Unit> {
        val target = goalId("A")
        val source = goalId("B")
        val moved = addTask("B 的任务", source)
        repo.completeTask(moved, 20)

        // One task moves from B to A, the merged name is trimmed to "A+B", and B's 20 studied
        // minutes now count under A.
        assertEquals(1, repo.mergeGoals(targetGoalId = target, sourceGoalId = source, mergedName = " A+B "))
        val goals = repo.observeGoalProgress().first()
        assertEquals(listOf("A+B"), goals.map { it.goal.name })
        assertEquals(target, task(moved.id)!!.goalId)
        assertEquals(20, goals.single().studyMinutes)

        assertThrows(IllegalArgumentException::class.java) {
            // Merging a goal into itself throws.
            runBlocking { repo.mergeGoals(target, target, "同一个") }
        }
    }

    /**
     * The first task is dated by an offset from baseDate and asks for a plan-day reminder, and the
     * second gives an explicit date. The goal deadline is baseDate plus 90 days.
     */
    private val importJson = """
        {"formatVersion": 1, "baseDate": "2026-03-02",
         "goal": {"name": "考研英语", "priority": 3, "deadlineOffsetDays": 90},
         "tasks": [
           {"title": "单词 Unit 1", "estimatedMinutes": 40, "scheduleOffsetDays": 0, "remindOnPlanDay": true},
           {"title": "阅读 1 篇", "estimatedMinutes": 30, "scheduledDate": "2026-03-03", "priority": 2}
         ]}
    """.trimIndent()

    @Test
    fun importGoalWithTasksFromJson() = runBlocking<Unit> {
        // The today argument is far from baseDate, yet the dates below follow baseDate: deadline
        // at +90 days, tasks at +0 and +1 day, reminder at 08:00 UTC on the plan day.
        val payload = GoalTaskImportParser.parse(importJson, LocalDate.of(2000, 1, 1), ZoneOffset.UTC)
        val result = repo.importGoalWithTasks(payload)

        val goal = repo.observeGoals().first().single()
        assertEquals(result.goalId, goal.id)
        assertEquals(day.plusDays(90), goal.deadline)
        assertEquals(listOf(day, day.plusDays(1)), result.tasks.map { it.scheduledDate })
        assertEquals(day.atTime(8, 0).toInstant(ZoneOffset.UTC).toEpochMilli(), result.tasks[0].reminderAt)
        assertEquals(result.tasks, result.tasks.map { task(it.id) })

        // A second import of the same goal name is refused and writes nothing.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { repo.importGoalWithTasks(payload) } }
        assertTrue("the add-goal check trims like addGoal", repo.hasGoalNamed(" 考研英语 "))
        assertEquals(2, repo.observeAllTasks().first().size)
    }

    @Test
    fun invalidImportFilesAreRejected() {
        // Parses with the test day as today and returns the message of the
        // IllegalArgumentException that is thrown.
        fun error(json: String) = assertThrows(IllegalArgumentException::class.java) {
            GoalTaskImportParser.parse(json, day)
        }.message
        assertTrue(error("{not json").orEmpty().startsWith("无法解析 JSON"))
        // Each case changes one field of the valid JSON: an unsupported version, an unknown key in
        // tasks[1], fractional minutes, and both date forms together in tasks[1].
        assertEquals("formatVersion 仅支持 1", error(importJson.replace("\"formatVersion\": 1", "\"formatVersion\": 2")))
        assertEquals("tasks[1] 包含未知字段 note", error(importJson.replace("\"priority\": 2", "\"note\": \"x\"")))
        assertEquals(
            "tasks[0].estimatedMinutes 必须是 1 到 999 的整数",
            error(importJson.replace("\"estimatedMinutes\": 40", "\"estimatedMinutes\": 2.5"))
        )
        assertEquals(
            "tasks[1].scheduledDate 与 tasks[1].scheduleOffsetDays 不能同时填写",
            error(importJson.replace("\"priority\": 2", "\"scheduleOffsetDays\": 1"))
        )
    }

    @Test
    fun checkInTemplateCreatesDailyTasksUntilStopped() = runBlocking<Unit> {
        // Adding a template fills its days through the real today.
        val today = LocalDate.now()
        // A daily template starting two days ago; syncing the same day twice still leaves exactly
        // three instances, one per day up to today.
        repo.addCheckInTemplate("晨读", null, 15, 1, today.minusDays(2), null, RecurrenceType.Daily, null, 1)
        val template = repo.observeCheckInTemplates().first().single()

        repo.syncCheckInTasks(today)
        repo.syncCheckInTasks(today)
        val instances = repo.observeAllTasks().first()
        assertEquals(listOf(today.minusDays(2), today.minusDays(1), today), instances.map { it.scheduledDate })
        assertTrue(instances.all { it.checkInTemplateId == template.id && it.title == "晨读" })

        // A deleted instance is not recreated, and a stopped template makes no new days.
        repo.deleteTask(instances.last())
        // After today's instance is deleted and the template is stopped, syncing the next day adds
        // nothing, so two tasks remain.
        repo.stopCheckInTemplate(template.id)
        repo.syncCheckInTasks(today.plusDays(1))
        assertEquals(2, repo.observeAllTasks().first().size)
        assertFalse(repo.observeCheckInTemplates().first().single().isActive)
    }

    @Test
    fun checkInSyncSkipsPostponedAndDeletedDays() = runBlocking<Unit> {
        val today = LocalDate.now()
        repo.addCheckInTemplate("打卡", null, 10, 1, today, null, RecurrenceType.Daily, null, 1)
        repo.syncCheckInTasks(today)
        val postponed = repo.observeAllTasks().first().single()
        // The instance moves to tomorrow, and a repeated sync for today does not recreate today's
        // instance.
        repo.postponeTask(postponed)
        repo.syncCheckInTasks(today)
        assertEquals(listOf(today.plusDays(1)), repo.observeAllTasks().first().map { it.scheduledDate })

        // The next day still gets its own instance beside the postponed one; once deleted it stays gone.
        repo.syncCheckInTasks(today.plusDays(1))
        val fresh = repo.observeAllTasks().first().single { it.id != postponed.id }
        repo.deleteTask(fresh)
        repo.syncCheckInTasks(today.plusDays(1))
        assertEquals(listOf(postponed.id), repo.observeAllTasks().first().map { it.id })
    }

    @Test
    fun selectedWeekdayTemplateSkipsOtherDays() = runBlocking<Unit> {
        // A Monday still ahead, so adding the template fills no day yet; only Wednesdays are chosen.
        val day = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.MONDAY))
        repo.addCheckInTemplate("周三复盘", null, 30, 1, day, null, RecurrenceType.SelectedDays, "WEDNESDAY", 1)
        repo.syncCheckInTasks(day.plusDays(6))
        assertEquals(listOf(day.plusDays(2)), repo.observeAllTasks().first().map { it.scheduledDate })
    }

    @Test
    fun questionBankImportAndWrongBook() = runBlocking<Unit> {
        val bank = parseQuestionBankJson(
            """
            {"name": "计算机基础", "questions": [
              {"type": "single", "prompt": "1+1=?", "options": ["1", "2"], "answers": [1]},
              {"type": "multiple", "prompt": "偶数有", "options": ["2", "3", "4"], "answers": [2, 0, 2],
               "explanation": "能被 2 整除"}
            ]}
            """.trimIndent()
        )
        val bankId = repo.importQuestionBank(bank.name, bank.description, bank.questions, null)
        val questions = repo.observeQuestionsForBank(bankId).first()
        assertEquals(listOf("1+1=?", "偶数有"), questions.map { it.prompt })
        // The answers [2, 0, 2] are stored as [0,2], with the duplicate removed and the indexes
        // sorted.
        assertEquals("[0,2]", questions[1].answersJson)

        repo.recordQuestionAnswer(questions[0].id, isCorrect = true)
        repo.recordQuestionAnswer(questions[1].id, isCorrect = false)
        // Only the wrongly answered question is listed, with wrongCount 1; reset then empties the
        // wrong book.
        val wrong = repo.observeWrongQuestionsForBank(bankId).first()
        assertEquals(listOf(questions[1].id), wrong.map { it.id })
        assertEquals(1, wrong.single().wrongCount)

        repo.resetQuestionBankProgress(bankId)
        assertTrue(repo.observeWrongQuestionsForBank(bankId).first().isEmpty())
    }

    @Test
    fun invalidQuestionBanksAreRejected() = runBlocking<Unit> {
        val single = assertThrows(IllegalArgumentException::class.java) {
            parseQuestionBankJson(
                """{"name": "x", "questions": [{"type": "single", "prompt": "p", "options": ["a", "b"], "answers": [0, 1]}]}"""
            )
        }
        // Question numbers in messages start at 1; with two options, index 2 is out of range.
        assertEquals("第 1 题是单选题，只能有 1 个正确答案", single.message)
        val range = assertThrows(IllegalArgumentException::class.java) {
            parseQuestionBankJson(
                """{"name": "x", "questions": [{"type": "multiple", "prompt": "p", "options": ["a", "b"], "answers": [2]}]}"""
            )
        }
        assertEquals("第 1 题答案下标 2 超出选项范围", range.message)
        // A blank bank name returns 0 and creates no bank.
        assertEquals(0L, repo.importQuestionBank(" ", "", emptyList(), null))
        assertTrue(repo.observeQuestionBankSummaries().first().isEmpty())
    }

    @Test
    fun deletingFolderRemovesNestedBanks() = runBlocking<Unit> {
        val parent = repo.createQuestionBankFolder(null, "专业课").getOrThrow()
        val child = repo.createQuestionBankFolder(parent, "数据结构").getOrThrow()
        // A root folder name that matches an existing one after trimming is refused.
        assertTrue(repo.createQuestionBankFolder(null, " 专业课 ").isFailure)
        val bank = parseQuestionBankJson(
            """{"name": "树", "questions": [{"type": "single", "prompt": "p", "options": ["a", "b"], "answers": [0]}]}"""
        )
        val bankId = repo.importQuestionBank(bank.name, "", bank.questions, child)
        // Moving a folder into its own child fails.
        assertTrue(repo.moveQuestionBankFolder(parent, child).isFailure)

        // Deleting the parent removes the child folder and the bank inside it, and the result
        // reports both sets of ids.
        val result = repo.deleteQuestionBankFolder(parent)
        assertEquals(setOf(bankId), result.deletedBankIds)
        assertEquals(setOf(child, parent), result.deletedFolderIds)
        assertTrue(repo.observeAllQuestionBankFolders().first().isEmpty())
    }
}
