/*
 * Exercises the Room DAOs of AppDatabase directly, on an in-memory database that setUp creates for
 * each test. The tests cover the shared file-backed instance, goal lookups and progress
 * aggregation, question bank summaries, per-question progress upserts with review intervals,
 * favorites, deleted check-in dates and postpone-event counts. The addBank helper inserts a bank
 * and its questions and returns the generated ids that the progress tests answer against.
 */
package com.example.studyplanner.data.local

import android.app.Application
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.studyplanner.data.model.CheckInDeletedDateEntity
import com.example.studyplanner.data.model.GoalEntity
import com.example.studyplanner.data.model.QuestionBankEntity
import com.example.studyplanner.data.model.QuestionBankFolderEntity
import com.example.studyplanner.data.model.QuestionEntity
import com.example.studyplanner.data.model.QuestionType
import com.example.studyplanner.data.model.StudySessionEntity
import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.model.TaskPostponeEventEntity
import com.example.studyplanner.data.model.TaskStatus
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DaoTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private lateinit var db: AppDatabase
    private val day = LocalDate.of(2026, 3, 2)

    @Before
    fun setUp() {
        db = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
    }

    @After
    fun tearDown() = db.close()

    /**
     * The questionCount stored on the bank equals the number of questions inserted, so the summary
     * checks can compare against it. The question ids are returned as observeQuestionsForBank
     * emits them.
     */
    private suspend fun addBank(name: String, folderId: Long? = null, questions: Int = 0): Pair<Long, List<Long>> {
        val bankId = db.questionBankDao().insert(
            QuestionBankEntity(name = name, description = "$name 说明", questionCount = questions, folderId = folderId)
        )
        db.questionDao().insertAll((0 until questions).map {
            // Each question gets prompt Q<index> and sortOrder equal to its index.
            QuestionEntity(bankId = bankId, type = QuestionType.Single, prompt = "Q$it", optionsJson = "[]", answersJson = "[0]", sortOrder = it)
        })
        val ids = db.questionDao().observeQuestionsForBank(bankId).first().map { it.id }
        return bankId to ids
    }

    @Test
    fun getInstanceOpensOneSharedFileDatabase() = runBlocking {
        // Reflection reaches the cached instance field, so the test can clear it after closing.
        // Without this, getInstance would hand back the closed database.
        val instanceField = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        val shared = AppDatabase.getInstance(context)
        // A second call returns the very same object.
        assertSame(shared, AppDatabase.getInstance(context))
        shared.goalDao().insert(GoalEntity(name = "英语"))
        shared.close()
        // Clearing the cache forces the next getInstance to open the file again.
        instanceField.set(null, null)
        // Reopening the file passes Room's identity check and keeps the row.
        val reopened = AppDatabase.getInstance(context)
        assertEquals(listOf("英语"), reopened.goalDao().observeGoals().first().map { it.name })
        reopened.close()
        instanceField.set(null, null)
        // Removes the on-disk file and resets the cache, so nothing from this test reaches other
        // uses of getInstance.
        context.deleteDatabase("study_planner.db")
        // A JUnit test method must return void, so the runBlocking block ends in Unit.
        Unit
    }

    @Test
    fun goalLookupsAndProgressCounts() = runBlocking {
        val goals = db.goalDao()
        val goalId = goals.insert(GoalEntity(name = "数学", deadline = day, priority = 3))
        assertEquals(1, goals.countByName("数学"))
        // The name match is exact: a trailing space finds nothing.
        assertEquals(0, goals.countByName("数学 "))
        assertEquals(day, goals.getById(goalId)?.deadline)

        val tasks = db.studyTaskDao()
        fun task(status: TaskStatus = TaskStatus.Pending, archived: Boolean = false) =
            StudyTaskEntity(goalId = goalId, title = "t", estimatedMinutes = 10, scheduledDate = day, status = status, isArchived = archived)
        tasks.insert(task())
        tasks.insert(task(TaskStatus.Completed))
        tasks.insert(task(TaskStatus.Completed, archived = true))
        // One 25-minute session is tied to the goal and one 40-minute session has no goal.
        db.studySessionDao().insert(StudySessionEntity(taskId = null, goalId = goalId, startedAt = 0, endedAt = 1, durationMinutes = 25))
        db.studySessionDao().insert(StudySessionEntity(taskId = null, goalId = null, startedAt = 0, endedAt = 1, durationMinutes = 40))

        // Worked result: taskCount 2 counts the pending task and the unarchived completed task,
        // and completedCount 1 is that completed task. archivedTaskCount 1 is the archived one,
        // and studyMinutes 25 leaves out the 40-minute session.
        val progress = goals.observeGoalProgress().first().single()
        assertEquals(goalId, progress.goal.id)
        // Archived tasks count only in archivedTaskCount; sessions without the goal are left out.
        assertEquals(listOf(2, 1, 1, 25), listOf(progress.taskCount, progress.completedCount, progress.archivedTaskCount, progress.studyMinutes))

        // copy keeps the id, so update rewrites the same row.
        goals.update(progress.goal.copy(name = "高数"))
        assertEquals(listOf("高数"), goals.observeGoals().first().map { it.name })
        goals.deleteById(goalId)
        assertNull(goals.getById(goalId))
    }

    @Test
    fun bankSummaryCountsWrongBookPerBankAndFiltersByFolder() = runBlocking {
        val (rootBank, questions) = addBank("根题库", questions = 3)
        val folderId = db.questionBankFolderDao().insert(QuestionBankFolderEntity(name = "文件夹"))
        addBank("子题库", folderId = folderId)
        val progress = db.questionProgressDao()
        // Of three questions, one is answered wrong, one right and one never, so wrongCount for
        // the bank is 1.
        progress.recordAnswer(questions[0], isCorrect = false, answeredAt = 1_000)
        progress.recordAnswer(questions[1], isCorrect = true, answeredAt = 1_000)

        // A null folder selects only the banks that sit in no folder.
        val root = db.questionBankDao().observeSummariesInFolder(null).first().single()
        assertEquals(rootBank, root.id)
        assertEquals("根题库 说明", root.description)
        // The progress join must not multiply questionCount.
        assertEquals(3, root.questionCount)
        assertEquals(1, root.wrongCount)
        val child = db.questionBankDao().observeSummariesInFolder(folderId).first().single()
        assertEquals(listOf(0, 0), listOf(child.questionCount, child.wrongCount))
        // observeSummaries ignores folders and lists both banks.
        assertEquals(2, db.questionBankDao().observeSummaries().first().size)
    }

    @Test
    fun progressUpsertKeepsOneRowAndStepsInterval() = runBlocking {
        val (bankId, questions) = addBank("题库", questions = 1)
        val q = questions.single()
        val progress = db.questionProgressDao()
        val dayMillis = 24L * 60 * 60 * 1000

        progress.recordAnswer(q, isCorrect = true, answeredAt = 0)
        // Two correct answers give an interval of 3 days, so nextReviewAt is the last answer time
        // plus 3 days: 10 + 3 × 86,400,000 ms.
        progress.recordAnswer(q, isCorrect = true, answeredAt = 10)
        var row = progress.getForQuestion(q)!!
        assertEquals(listOf(2, 2, 0, 3), listOf(row.attempts, row.correctCount, row.wrongCount, row.intervalDays))
        assertEquals(10 + 3 * dayMillis, row.nextReviewAt)

        // A wrong answer puts the question in the wrong book and drops the interval to 1 day.
        progress.recordAnswer(q, isCorrect = false, answeredAt = 20)
        row = progress.getForQuestion(q)!!
        assertTrue(row.inWrongBook)
        assertEquals(1, row.intervalDays)
        // The upsert replaced the same row rather than adding a second one.
        assertEquals(1, db.questionDao().observeQuestionsForBank(bankId).first().size)

        progress.toggleFavorite(q)
        assertTrue(progress.getForQuestion(q)!!.favorite)
        // markMastered clears inWrongBook.
        progress.markMastered(q)
        assertFalse(progress.getForQuestion(q)!!.inWrongBook)

        progress.recordAnswer(q, isCorrect = false, answeredAt = 30)
        // Reset clears the wrong-book flag and wrongCount but keeps the row, which is still found
        // below; deleteByBankId then removes it.
        progress.resetByBankId(bankId)
        row = progress.getForQuestion(q)!!
        assertEquals(listOf(false, 0), listOf(row.inWrongBook, row.wrongCount))
        progress.deleteByBankId(bankId)
        assertNull(progress.getForQuestion(q))
    }

    @Test
    fun favoriteWithoutProgressCreatesRowAndTogglesBack() = runBlocking {
        val q = addBank("题库", questions = 1).second.single()
        val progress = db.questionProgressDao()
        // Toggling a question with no progress row creates one with zero attempts, and a second
        // toggle turns the favorite off again.
        progress.toggleFavorite(q)
        assertEquals(listOf(true, 0), progress.getForQuestion(q)!!.let { listOf(it.favorite, it.attempts) })
        progress.toggleFavorite(q)
        assertFalse(progress.getForQuestion(q)!!.favorite)
    }

    @Test
    fun deletedCheckInDatesAndPostponeEvents() = runBlocking {
        val deleted = db.checkInDeletedDateDao()
        // Rows are counted by the same pair of values they were built from.
        deleted.insert(CheckInDeletedDateEntity(7, day))
        // Same key again replaces instead of failing.
        deleted.insert(CheckInDeletedDateEntity(7, day))
        assertEquals(1, deleted.countForDate(7, day))
        assertEquals(0, deleted.countForDate(7, day.plusDays(1)))

        val events = db.taskPostponeEventDao()
        // Task 1 is postponed twice: from day to day+1, then from day+1 to day+2.
        events.insert(TaskPostponeEventEntity(taskId = 1, originalDate = day, targetDate = day.plusDays(1)))
        events.insert(TaskPostponeEventEntity(taskId = 1, originalDate = day.plusDays(1), targetDate = day.plusDays(2)))
        assertEquals(1, events.countTargetForTask(1, day.plusDays(2)))
        assertEquals(0, events.countTargetForTask(2, day.plusDays(2)))
        // Both ends of the range are included.
        assertEquals(2, events.observePostponeCountBetween(day, day.plusDays(1)).first())
        assertEquals(1, events.observePostponeCountBetween(day.plusDays(1), day.plusDays(5)).first())
    }
}
