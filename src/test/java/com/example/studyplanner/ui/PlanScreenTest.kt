/*
 * Compose tests for the plan screen on a fresh in-memory database seeded with today's sample
 * tasks. They cover adding, completing, postponing, restoring, duplicating, archiving, deleting
 * and drag-reordering tasks, moving between dates, the offer to add sample data, and focus timer
 * sessions. Most tests act on the first card through firstCard, then poll SQL until the change
 * shows up, summing study_sessions minutes to check what a session recorded. Timer tests go
 * through the UI and also read or write FocusTimerStore directly, including a restart through
 * activity recreate and direct checks of FocusTimerState.resolved and FocusTimerStore.resume.
 */
package com.example.studyplanner.ui

import android.app.Application
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.example.studyplanner.FocusTimerMode
import com.example.studyplanner.FocusTimerState
import com.example.studyplanner.FocusTimerStore
import com.example.studyplanner.InMemoryDatabaseRule
import com.example.studyplanner.MainActivity
import com.example.studyplanner.data.repository.StudyRepository
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlanScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    // The app's shared database is swapped for an in-memory one before MainActivity starts; the
    // fresh install seeds today's sample tasks, "阅读 30 分钟" first.
    private val databaseRule = InMemoryDatabaseRule()
    /**
     * A getter, read from the rule on each use.
     */
    private val database get() = databaseRule.database
    private val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * databaseRule is outer so the swap happens before the activity launches.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(databaseRule).around(composeRule)

    /**
     * Polls for up to 60 s, since database writes finish after the click returns.
     */
    private fun waitForQuery(sql: String, expected: Int) = composeRule.waitUntil(60_000) { databaseRule.queryInt(sql) == expected }

    private fun firstCard(action: String) {
        // Waits for the seeded first task so its card exists.
        composeRule.waitForText("阅读 30 分钟")
        // The card shows the action once the last change has reached the screen.
        composeRule.waitUntilAtLeastOneExists(hasContentDescription(action), 60_000)
        // The card's buttons sit low on Robolectric's small screen; bring them above the tab bar.
        composeRule.onAllNodesWithContentDescription(action).onFirst().performScrollTo().performClick()
        // Lets the click's dialog, menu or state change settle before the caller continues.
        composeRule.waitForIdle()
    }

    /** The menu's popup is attached a moment after the click that opens it. */
    private fun menuItem(label: String) {
        // Waits for the popup to hold the item before clicking it.
        composeRule.waitForText(label)
        composeRule.onNodeWithText(label).performClick()
        composeRule.waitForIdle()
    }

    /**
     * COALESCE returns 0 rather than NULL when no session exists yet.
     */
    private val sessionMinutes = "SELECT COALESCE(SUM(durationMinutes), 0) FROM study_sessions"

    @Test
    fun addTaskThroughEditor() {
        // Tomorrow is empty, so the new card is the only one and in view.
        composeRule.onNodeWithContentDescription("后一天").performClick()
        // The new task goes on the date shown, here tomorrow.
        composeRule.onNodeWithText("+ 任务").performClick()
        composeRule.onNode(hasSetTextAction() and hasText("任务标题")).performTextReplacement("背单词")
        composeRule.onNodeWithText("保存").performClick()
        composeRule.waitForText("背单词")
        // LocalDate.toString gives yyyy-MM-dd, which must equal the stored scheduledDate.
        assertEquals(
            LocalDate.now().plusDays(1).toString(),
            database.openHelper.readableDatabase.query("SELECT scheduledDate FROM study_tasks WHERE title = '背单词'")
                .use { it.moveToFirst(); it.getString(0) },
        )
    }

    @Test
    fun blankTitleIsRefused() {
        composeRule.onNodeWithText("+ 任务").performClick()
        // A title of only spaces counts as blank.
        composeRule.onNode(hasSetTextAction() and hasText("任务标题")).performTextReplacement("   ")
        composeRule.onNodeWithText("保存").assertIsNotEnabled()
    }

    @Test
    fun completeRecordsActualMinutes() {
        firstCard("完成任务")
        composeRule.onNode(hasSetTextAction() and hasText("实际用时（分钟）")).performTextReplacement("45")
        composeRule.onNodeWithText("完成").performClick()
        // The task is marked Completed.
        waitForQuery("SELECT COUNT(*) FROM study_tasks WHERE title = '阅读 30 分钟' AND status = 'Completed'", 1)
        // The session records the 45 entered minutes, not the task's estimate.
        waitForQuery(sessionMinutes, 45)
        // The completed card shows once the change has reached the screen.
        composeRule.waitUntilAtLeastOneExists(hasContentDescription("恢复任务"), 60_000)
    }

    @Test
    fun postponeMovesTaskToTomorrow() {
        firstCard("推迟一天")
        // The postponed card leaves today's list.
        composeRule.waitUntilDoesNotExist(hasText("阅读 30 分钟"), 60_000)
        composeRule.onNodeWithContentDescription("后一天").performClick()
        // It shows up on the next day.
        composeRule.waitForText("阅读 30 分钟")
    }

    @Test
    fun restoreDuplicateAndArchive() {
        firstCard("完成任务")
        // Confirms completion with the dialog's default minutes.
        composeRule.onNodeWithText("完成").performClick()
        waitForQuery("SELECT COUNT(*) FROM study_tasks WHERE status = 'Completed'", 1)
        firstCard("恢复任务")
        // A card's menu lives in its current state's buttons: open it once the restored card shows.
        composeRule.waitUntilDoesNotExist(hasContentDescription("恢复任务"), 60_000)
        firstCard("更多操作")
        // Duplicating adds a copy with the （副本） suffix on its title.
        menuItem("复制")
        waitForQuery("SELECT COUNT(*) FROM study_tasks WHERE title = '阅读 30 分钟（副本）'", 1)
        firstCard("更多操作")
        menuItem("归档")
        // Archiving sets isArchived to 1 rather than deleting the row.
        waitForQuery("SELECT COUNT(*) FROM study_tasks WHERE isArchived = 1", 1)
    }

    @Test
    @Config(qualifiers = "h900dp")
    fun longPressDragReorders() {
        composeRule.waitForText("复习一道错题")
        composeRule.onNode(hasText("阅读 30 分钟")).performTouchInput {
            down(center)
            // Holds 100 ms past the long-press timeout so the drag starts.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            // Ten moves of 30 px drag the card 300 px down, past the next card.
            repeat(10) { moveBy(Offset(0f, 30f)) }
            up()
        }
        // The reading task, moved down, must now sort after the review task by manualOrder.
        waitForQuery(
            "SELECT COUNT(*) FROM study_tasks a, study_tasks b WHERE a.title = '复习一道错题' " +
                "AND b.title = '阅读 30 分钟' AND a.manualOrder < b.manualOrder",
            1,
        )
    }

    @Test
    fun deleteAfterConfirm() {
        firstCard("更多操作")
        menuItem("删除")
        // Confirms in the dialog after the menu's delete item.
        composeRule.onNodeWithText("删除").performClick()
        composeRule.waitUntilDoesNotExist(hasText("阅读 30 分钟"), 60_000)
        waitForQuery("SELECT COUNT(*) FROM study_tasks WHERE title = '阅读 30 分钟'", 0)
    }

    @Test
    fun finishedPomodoroRecordsSession() {
        firstCard("专注")
        composeRule.onNodeWithText("开始专注").performClick()
        composeRule.waitForText("结束并记录")
        composeRule.onNodeWithText("结束并记录").performClick()
        // Ending the pomodoro right after starting it records 25 minutes.
        waitForQuery(sessionMinutes, 25)
        // A finished session leaves no stored timer.
        assertNull(FocusTimerStore.read(context))
    }

    @Test
    fun pausedPomodoroHoldsItsTimeThenResumesAndRecords() {
        firstCard("专注")
        composeRule.onNodeWithText("开始专注").performClick()
        composeRule.waitForText("暂停")
        composeRule.onNodeWithText("暂停").performClick()
        composeRule.waitForText("继续")
        // The paused timer is kept, not running, and shows its remaining time.
        val paused = FocusTimerStore.read(context)!!
        assertFalse(paused.isRunning)
        // Remaining seconds shown as mm:ss; 1500 s would show 25:00.
        composeRule.waitForText("%02d:%02d".format(paused.remainingSeconds / 60, paused.remainingSeconds % 60))
        composeRule.onNodeWithText("继续").performClick()
        composeRule.waitForText("暂停")
        // Resuming sets the stored timer running again.
        assertTrue(FocusTimerStore.read(context)!!.isRunning)
        composeRule.onNodeWithText("结束并记录").performClick()
        waitForQuery(sessionMinutes, 25)
    }

    @Test
    fun runningTimerKeepsItsTimeAcrossTicksAndResume() {
        val start = System.currentTimeMillis() - 10 * 60_000L
        val running = FocusTimerState(1L, "阅读 30 分钟", FocusTimerMode.Pomodoro, 1500, 1500, 0, start, true)
        // Two ticks 0.6 s apart add up to one whole second.
        assertEquals(1, running.resolved(start + 600).resolved(start + 1_200).elapsedSeconds)
        // Resuming a timer that still runs keeps the ten minutes run; an expired countdown stays ended.
        FocusTimerStore.write(context, running)
        // 600 s run since start / 60 = 10 minutes.
        assertEquals(10, FocusTimerStore.resume(context)!!.elapsedSeconds / 60)
        FocusTimerStore.write(context, running.copy(remainingSeconds = 300))
        // Only 300 s remained but 600 s have passed since start, so the countdown has run out and
        // resumes as stopped.
        assertFalse(FocusTimerStore.resume(context)!!.isRunning)
    }

    @Test
    fun untimedSessionPausesAndResumes() {
        firstCard("专注")
        // Picks the untimed mode before starting.
        composeRule.onNodeWithText("不限时").performClick()
        composeRule.onNodeWithText("开始专注").performClick()
        composeRule.waitForText("不限时专注")
        composeRule.onNodeWithText("暂停").performClick()
        composeRule.waitForText("继续")
        // The paused untimed timer is stored as not running.
        assertEquals(false, FocusTimerStore.read(context)?.isRunning)
        composeRule.onNodeWithText("继续").performClick()
        composeRule.waitForText("暂停")
        // The mode is kept through pause and resume.
        assertEquals(FocusTimerMode.Unlimited, FocusTimerStore.read(context)?.mode)
    }

    @Test
    fun sampleDataIsOfferedOnTodaysEmptyDayOnly() {
        composeRule.waitForText("阅读 30 分钟")
        runBlocking {
            // Deletes every task outside the UI; first takes one snapshot of the task list.
            val repository = StudyRepository.create(database)
            repository.observeAllTasks().first().forEach { repository.deleteTask(it) }
        }
        // Today with no tasks offers sample data.
        composeRule.waitForText("添加示例数据")
        composeRule.onNodeWithContentDescription("后一天").performClick()
        composeRule.waitForText("点“+ 任务”安排学习。")
        // Tomorrow is empty too but gets no offer.
        composeRule.onNodeWithText("添加示例数据").assertDoesNotExist()
        composeRule.onNodeWithContentDescription("前一天").performClick()
        composeRule.waitForText("添加示例数据")
        // The offer may be below the visible area, so it is scrolled to first.
        composeRule.onNodeWithText("添加示例数据").performScrollTo().performClick()
        composeRule.waitForText("阅读 30 分钟")
        // A second sample goal beside the first install's.
        assertEquals(2, databaseRule.queryInt("SELECT COUNT(*) FROM goals WHERE name = '示例：建立学习节奏'"))
        // The two tasks on today are the new sample's, since the seeded ones were deleted.
        assertEquals(2, databaseRule.queryInt("SELECT COUNT(*) FROM study_tasks WHERE scheduledDate = '${LocalDate.now()}'"))
    }

    @Test
    fun untimedSessionSurvivesRestartAndRecordsElapsedMinutes() {
        composeRule.waitForText("阅读 30 分钟")
        // Reads the seeded task's id so the stored timer points at a real task.
        val taskId = databaseRule.queryInt("SELECT id FROM study_tasks WHERE title = '阅读 30 分钟'").toLong()
        // Started ten minutes ago, then the app restarts.
        val tenMinutesAgo = System.currentTimeMillis() - 10 * 60_000L
        // A running untimed timer that started ten minutes ago is written before the restart.
        FocusTimerStore.write(
            context,
            FocusTimerState(taskId, "阅读 30 分钟", FocusTimerMode.Unlimited, 0, 0, 0, tenMinutesAgo, true),
        )
        // Recreating the activity makes the app load the stored timer again.
        composeRule.activityRule.scenario.recreate()
        composeRule.waitForText("不限时专注")
        composeRule.onNodeWithText("结束并记录").performClick()
        // The recorded session is the ten minutes elapsed since the stored start.
        waitForQuery(sessionMinutes, 10)
    }

    @Test
    fun dateButtonsChangeTheDate() {
        val today = LocalDate.now()
        composeRule.onNodeWithContentDescription("后一天").performClick()
        // DateFormatter is the app's own, so the text matches what the header shows.
        composeRule.waitForText(today.plusDays(1).format(DateFormatter), substring = true)
        composeRule.onNodeWithContentDescription("前一天").performClick()
        // Two steps back from tomorrow lands on yesterday.
        composeRule.onNodeWithContentDescription("前一天").performClick()
        composeRule.waitForText(today.minusDays(1).format(DateFormatter), substring = true)
    }
}
