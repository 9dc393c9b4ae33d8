/*
 * Tests StudyPlannerViewModel without any UI under Robolectric, after reflection swaps the app's
 * shared AppDatabase instance for an in-memory Room database before the view model is built. setUp
 * collects each screen's StateFlow in viewModelScope so its upstream runs. The await helper drives
 * the main looper until a state matches, since Room answers on its own threads. Tests call
 * view-model actions and assert on the plan, stats, question-bank and meal states and on the
 * events flow. tearDown clears the store, which cancels the collectors, before resetting the
 * shared instance and closing the database.
 */
package com.example.studyplanner.viewmodel

import android.app.Application
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewModelScope
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.data.model.MealType
import com.example.studyplanner.data.model.RecurrenceType
import com.example.studyplanner.data.model.TaskStatus
import java.time.LocalDate
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StudyPlannerViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Handle on AppDatabase's field named instance; it is set with a null receiver, which works
     * only because the field is static.
     */
    private val instanceField = AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
    /**
     * Owns the view model, so clearing it in tearDown cancels viewModelScope.
     */
    private val store = ViewModelStore()
    private lateinit var database: AppDatabase
    private lateinit var viewModel: StudyPlannerViewModel
    private val today = LocalDate.now()

    @Before
    fun setUp() {
        // Room otherwise refuses queries on the main thread, which is where this test runs.
        database = Room.inMemoryDatabaseBuilder(app, AppDatabase::class.java).allowMainThreadQueries().build()
        // The view model opens the app's shared database; point it at a fresh in-memory one.
        instanceField.set(null, database)
        // The default factory, as viewModel() in the app uses it.
        viewModel = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory.getInstance(app))[StudyPlannerViewModel::class.java]
        // The screen states run only while collected, as they are on screen.
        listOf(viewModel.planUiState, viewModel.mealsUiState, viewModel.statsUiState, viewModel.questionBankUiState)
            .forEach { state -> viewModel.viewModelScope.launch { state.collect {} } }
    }

    @After
    fun tearDown() {
        // Collectors stop first, so none reads the database after it closes; resetting instance
        // keeps the next test from being handed this closed database.
        store.clear()
        instanceField.set(null, null)
        database.close()
    }

    /** Runs the main looper until the state matches; Room answers on its own threads. */
    private fun <T> StateFlow<T>.await(predicate: (T) -> Boolean): T {
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            // Runs queued main-thread work, such as flow emissions dispatched to the main
            // dispatcher, before value is read.
            shadowOf(Looper.getMainLooper()).idle()
            val current = value
            if (predicate(current)) return current
            // Fails with the last state seen once the minute has passed.
            check(System.currentTimeMillis() < deadline) { "state never matched: $current" }
            Thread.sleep(10)
        }
    }

    @Test
    fun addedTaskShowsInPlanAndCompletingItCountsItsMinutes() {
        // A fresh database gets the sample goal with its two tasks for today.
        viewModel.planUiState.await { it.planTasks.size == 2 }

        // Adds a 30-minute task scheduled for today.
        viewModel.addTask("背单词", "", null, null, 30, today, null, 2, null, null)
        val task = viewModel.planUiState.await { s -> s.planTasks.any { it.title == "背单词" } }
            .planTasks.single { it.title == "背单词" }
        assertEquals(today, task.scheduledDate)

        // Completing with 25 records 25 studied minutes, which both the day's plan total and the
        // week's stats must report.
        viewModel.completeTask(task, 25)
        val plan = viewModel.planUiState.await { s -> s.planTasks.single { it.id == task.id }.status == TaskStatus.Completed }
        assertEquals(25, viewModel.planUiState.await { it.selectedPlanStudyMinutes == 25 }.selectedPlanStudyMinutes)
        // The two sample tasks plus the new one.
        assertEquals(3, plan.planTasks.size)
        // The week's stats see the same session and streak.
        val stats = viewModel.statsUiState.await { it.weeklyMinutes == 25 }
        assertEquals(1, stats.currentStreakDays)
        assertTrue(stats.completedThisWeek >= 1)

        // Another plan date shows only that day's tasks.
        viewModel.selectNextPlanDate()
        viewModel.planUiState.await {
            it.selectedPlanDate == today.plusDays(1) && it.planTasks.isEmpty() && it.selectedPlanStudyMinutes == 0
        }
    }

    @Test
    fun statsPagingNeverPassesTheCurrentPeriod() {
        val weekStart = weekStartFor(today)
        // Paging forward from the current week leaves it in place.
        viewModel.selectNextStatsWeek()
        assertEquals(weekStart, viewModel.statsUiState.await { it.selectedStatsWeekStart == weekStart }.currentWeekStart)

        viewModel.selectPreviousStatsWeek()
        val previous = viewModel.statsUiState.await { it.selectedStatsWeekStart == weekStart.minusWeeks(1) }
        // A past week is cut to end the day before the current week starts.
        assertEquals(weekStart.minusDays(1), previous.selectedStatsRangeEnd)
        viewModel.selectNextStatsWeek()
        viewModel.selectNextStatsWeek()
        viewModel.statsUiState.await { it.selectedStatsWeekStart == weekStart }

        viewModel.selectStatsPeriod(StatsPeriod.Month)
        // Paging forward in the current month leaves the range at this month's first to last day.
        viewModel.selectNextStatsWeek()
        val month = viewModel.statsUiState.await { it.statsPeriod == StatsPeriod.Month }
        assertEquals(today.withDayOfMonth(1), month.selectedStatsRangeStart)
        assertEquals(today.withDayOfMonth(today.lengthOfMonth()), month.selectedStatsRangeEnd)

        // A custom end after today is cut back to today, and paging forward cannot move it.
        viewModel.selectStatsPeriod(StatsPeriod.Custom)
        // The later date is given first and lies after today, yet the resulting range runs from
        // today minus 9 to today.
        viewModel.selectCustomStatsRange(today.plusDays(5), today.minusDays(9))
        viewModel.selectNextStatsWeek()
        val custom = viewModel.statsUiState.await { it.statsPeriod == StatsPeriod.Custom && it.selectedStatsRangeEnd == today }
        assertEquals(today.minusDays(9), custom.selectedStatsRangeStart)
    }

    @Test
    fun importedBankOpensAndAWrongAnswerGoesToTheWrongBook() {
        viewModel.importQuestionBankFromJson(
            """{"name":"英语","questions":[{"type":"single","prompt":"apple?","options":["苹果","香蕉"],"answers":[0]},
               {"type":"multiple","prompt":"fruit?","options":["苹果","石头","香蕉"],"answers":[0,2]}]}"""
        )
        val imported = viewModel.questionBankUiState.await { it.practiceQuestions.size == 2 && it.selectedQuestionBankId != null }
        assertEquals("已导入“英语”，共 2 道题。", imported.questionImportMessage)
        assertEquals(imported.questionBanks.single().id, imported.selectedQuestionBankId)

        val (single, multiple) = imported.practiceQuestions.sortedBy { it.prompt }.let { it[0] to it[1] }
        // Option 0 is the single question's only answer, so this one is right.
        viewModel.submitQuestionAnswer(single, setOf(0))
        // A partial pick of a multiple-choice question is wrong.
        viewModel.submitQuestionAnswer(multiple, setOf(0))
        val wrong = viewModel.questionBankUiState.await { it.wrongBookQuestions.isNotEmpty() }.wrongBookQuestions
        // Only the multiple-choice question lands in the wrong book; the right single answer stays
        // out.
        assertEquals(listOf(multiple.id), wrong.map { it.id })

        // Cleared so that the message awaited next can only come from the failed import.
        viewModel.clearQuestionImportMessage()
        viewModel.importQuestionBankFromJson("不是 JSON")
        val failed = viewModel.questionBankUiState.await { it.questionImportMessage?.startsWith("导入失败：") == true }
        // A failed import leaves the one bank already there.
        assertEquals(1, failed.questionBanks.size)
    }

    @Test
    fun questionFoldersAreEnteredAndLeft() {
        viewModel.createQuestionBankFolder("数学")
        val folder = viewModel.questionBankUiState.await { it.questionBankFolders.isNotEmpty() }.questionBankFolders.single()
        viewModel.enterQuestionFolder(folder.id)
        // A folder made inside the open one is its child.
        viewModel.createQuestionBankFolder("代数")
        // .single() holds because the list shows only the open folder's children, here the new
        // child alone.
        val child = viewModel.questionBankUiState.await { s -> s.questionBankFolders.any { it.name == "代数" } }.questionBankFolders.single()
        viewModel.enterQuestionFolder(child.id)
        // The path runs from the root folder down to the open one.
        assertEquals(listOf("数学", "代数"), viewModel.questionBankUiState.await { it.questionFolderPath.size == 2 }.questionFolderPath.map { it.name })

        viewModel.goUpQuestionFolder()
        // Going up returns to the parent, 数学.
        viewModel.questionBankUiState.await { it.selectedQuestionFolderId == folder.id }
        viewModel.goToQuestionFolder(null)
        // Going to null returns to the root, with an empty path and no folder selected.
        assertNull(viewModel.questionBankUiState.await { it.questionFolderPath.isEmpty() }.selectedQuestionFolderId)
    }

    @Test
    fun checkInTemplatePlansTodayAndStops() {
        // A daily template starting today.
        viewModel.addCheckInTemplate("晨读", null, 20, 1, today, null, RecurrenceType.Daily, "", 1)
        val template = viewModel.statsUiState.await { it.checkInTemplates.isNotEmpty() }.checkInTemplates.single()
        // An active template puts a task linked to it in today's plan.
        viewModel.planUiState.await { s -> s.planTasks.any { it.checkInTemplateId == template.id } }

        viewModel.stopCheckInTemplate(template)
        viewModel.statsUiState.await { s -> !s.checkInTemplates.single().isActive }
    }

    @Test
    fun mealsAreAddedEditedAndDeletedOnTheSelectedDate() {
        viewModel.addMealEntry("燕麦粥", null, today, MealType.Breakfast, "08:00")
        // mealCountsByDate counts entries per day: one for today.
        val entry = viewModel.mealsUiState.await { it.mealEntries.isNotEmpty() && it.mealCountsByDate[today] == 1 }
            .mealEntries.single()
        assertEquals(MealType.Breakfast, entry.mealType)

        viewModel.updateMealEntry(entry, "燕麦粥和鸡蛋", null, MealType.Breakfast, "08:30")
        viewModel.mealsUiState.await { it.mealEntries.single().note == "燕麦粥和鸡蛋" }

        viewModel.deleteMealEntry(entry)
        // Deleting the day's only entry removes today's key from the counts rather than leaving 0.
        viewModel.mealsUiState.await { it.mealEntries.isEmpty() && it.mealCountsByDate[today] == null }
    }

    @Test
    fun failedActionPostsAMessage() {
        // Subscribed before the action, so the event that the action posts is received.
        var received: UiEvent? = null
        viewModel.viewModelScope.launch { received = viewModel.events.first() }
        // uiState is not among the states collected in setUp, so it is collected here to make its
        // upstream run.
        viewModel.viewModelScope.launch { viewModel.uiState.collect {} }
        val goal = viewModel.uiState.await { it.goals.isNotEmpty() }.goals.first()
        // A goal can't be merged with itself: the repository refuses and the view model reports it.
        viewModel.mergeGoals(goal, goal, "合并")
        val deadline = System.currentTimeMillis() + 60_000
        // Plain polling of the looper, since received is a local var and not a StateFlow that
        // await could watch.
        while (received == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(UiEvent.Message("合并目标失败"), received)
    }
}
