/*
 * Exercises MainActivity's statistics tab, and the task and check-in features reached from it,
 * under Robolectric on an in-memory database put in place by the outer rule. Tests click by text
 * or content description after scrolling the screen's list to the row. They then check either
 * shown text or SQL counts polled until they match. Expected dates are built with the app's
 * CompactDateFormatter, MonthFormatter and weekStartFor, so they follow the same rules as the
 * screen.
 */
package com.example.studyplanner.ui

import android.app.Application
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.studyplanner.InMemoryDatabaseRule
import com.example.studyplanner.MainActivity
import com.example.studyplanner.data.model.StudySessionEntity
import com.example.studyplanner.data.repository.StudyRepository
import com.example.studyplanner.viewmodel.weekStartFor
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class StatsScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Captured once, so every expected date in a test uses the same day.
     */
    private val today = LocalDate.now()

    // In-memory database in place of the app's; a fresh install seeds today's "阅读 30 分钟" and "复习一道错题".
    private val databaseRule = InMemoryDatabaseRule()
    private val database get() = databaseRule.database
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(databaseRule).around(composeRule)

    /**
     * Polls for up to a minute, for writes that land after the click that made them.
     */
    private fun waitForQuery(sql: String, expected: Int) = composeRule.waitUntil(60_000) { databaseRule.queryInt(sql) == expected }

    /**
     * isSelectable tells the navigation tab apart from other text with the same label.
     */
    private fun tab(label: String) = composeRule.onNode(hasText(label) and isSelectable()).performClick()

    /**
     * Scrolls first because a row further down the lazy list may not be composed yet, and so
     * cannot be clicked.
     */
    private fun click(matcher: SemanticsMatcher) {
        composeRule.scrollToListed(matcher)
        composeRule.onNode(matcher).performClick()
    }

    private fun click(text: String) = click(hasText(text))

    /**
     * Starting point for the search and batch tests.
     */
    private fun openStats() {
        tab("统计")
        click("阅读 30 分钟")
    }

    /**
     * Seven-day range text: the start and the start plus six days, joined by an en dash.
     */
    private fun weekText(start: LocalDate) =
        "${start.format(CompactDateFormatter)} – ${start.plusDays(6).format(CompactDateFormatter)}"

    /**
     * Clicks the search field first so that it is scrolled into view, then replaces its text.
     */
    private fun search(word: String) {
        click(hasSetTextAction() and hasText("搜索任务"))
        composeRule.onNode(hasSetTextAction() and hasText("搜索任务")).performTextReplacement(word)
    }

    private fun openTemplateEditor(title: String) {
        tab("统计")
        click("打卡")
        composeRule.onNode(hasSetTextAction() and hasText("标题")).performTextReplacement(title)
    }

    @Test
    fun weekShowsMinutesAndStreak() {
        // Sessions at noon on today and the two days before: a three-day streak.
        val minutes = listOf(21, 32, 43)
        // Each session ends at noon, back days before today, and starts m minutes earlier: 21
        // today, 32 yesterday, 43 two days ago.
        runBlocking {
            minutes.forEachIndexed { back, m ->
                val end = today.minusDays(back.toLong()).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                database.studySessionDao().insert(StudySessionEntity(taskId = null, goalId = null, startedAt = end - m * 60_000L, endedAt = end, durationMinutes = m))
            }
        }
        // Only the days inside this week count towards its minutes.
        val weekMinutes = minutes.filterIndexed { back, _ -> !today.minusDays(back.toLong()).isBefore(weekStartFor(today)) }.sum()
        tab("统计")
        // The streak row sits lower in the list than the week's minutes.
        composeRule.scrollToListed(hasText("连续学习"))
        composeRule.waitForText("$weekMinutes 分钟")
        composeRule.waitForText("3 天")
    }

    @Test
    fun stepBackAWeekAndReturn() {
        val weekStart = weekStartFor(today)
        tab("统计")
        composeRule.waitForText(weekText(weekStart))
        val next = composeRule.onNodeWithContentDescription("下一周")
        // Nothing lies after the current week, so the next control stays disabled until the view
        // steps back.
        next.assertIsNotEnabled()
        composeRule.onNodeWithContentDescription("上一周").performClick()
        composeRule.waitForText(weekText(weekStart.minusWeeks(1)))
        next.assertIsEnabled()
        composeRule.onNodeWithText("回到本周").performClick()
        composeRule.waitForText(weekText(weekStart))
        next.assertIsNotEnabled()
    }

    @Test
    fun monthAndCustomPeriods() {
        tab("统计")
        composeRule.onNodeWithText("月").performClick()
        composeRule.waitForText(today.format(MonthFormatter))
        // A custom period starts as the last 30 days through today.
        composeRule.onNodeWithText("自定义").performClick()
        // The custom range is 30 days counted inclusively: today minus 29 through today.
        composeRule.waitForText("${today.minusDays(29).format(CompactDateFormatter)} – ${today.format(CompactDateFormatter)}")
        // The custom range already ends today, so paging forward stays disabled.
        composeRule.onNodeWithContentDescription("下一周").assertIsNotEnabled()
    }

    @Test
    fun searchFindsTaskByWord() {
        openStats()
        // The word matches 复习一道错题 but not 阅读 30 分钟, so only the latter must leave the list.
        search("错题")
        composeRule.waitUntilDoesNotExist(hasText("阅读 30 分钟"), 60_000)
        composeRule.onNodeWithText("复习一道错题").assertExists()
    }

    @Test
    fun batchCompleteTwoTasks() {
        openStats()
        // In batch mode both seeded tasks are picked and completed in one action, giving two
        // Completed rows.
        click("批量管理任务")
        click("阅读 30 分钟")
        click("复习一道错题")
        click("批量完成")
        waitForQuery("SELECT COUNT(*) FROM study_tasks WHERE status = 'Completed'", 2)
    }

    @Test
    fun batchPostponeOneTask() {
        openStats()
        click("批量管理任务")
        click("阅读 30 分钟")
        // Postponing moves the task's scheduledDate to tomorrow, compared in the ISO form that
        // LocalDate's toString gives.
        click("推迟一天")
        waitForQuery("SELECT COUNT(*) FROM study_tasks WHERE scheduledDate = '${today.plusDays(1)}'", 1)
    }

    @Test
    fun archiveThenUnarchive() {
        openStats()
        click("批量管理任务")
        click("阅读 30 分钟")
        click("归档")
        // The archived task leaves the main list; the 已归档 view lists it with its own unarchive
        // button.
        waitForQuery("SELECT COUNT(*) FROM study_tasks WHERE isArchived = 1", 1)
        click("已归档")
        click(hasContentDescription("取消归档"))
        waitForQuery("SELECT COUNT(*) FROM study_tasks WHERE isArchived = 1", 0)
    }

    @Test
    fun dailyCheckInMakesTodayTaskAndStopEndsIt() {
        openTemplateEditor("晨读")
        composeRule.onNodeWithText("保存").performClick()
        // Only tasks made from a template carry checkInTemplateId.
        val instances = "SELECT COUNT(*) FROM study_tasks WHERE title = '晨读' AND checkInTemplateId IS NOT NULL"
        tab("计划")
        // Scrolling to the task waits until today's instance shows in the plan before the count is
        // read.
        composeRule.scrollToListed(hasText("晨读"))
        assertEquals(1, databaseRule.queryInt(instances))

        tab("统计")
        click(hasContentDescription("编辑打卡任务"))
        composeRule.onNodeWithText("停止打卡").performClick()
        waitForQuery("SELECT COUNT(*) FROM check_in_task_templates WHERE isActive = 0", 1)
        // A stopped template makes no task on the next day.
        runBlocking { StudyRepository.create(database).syncCheckInTasks(today.plusDays(1)) }
        assertEquals(1, databaseRule.queryInt(instances))
    }

    @Test
    fun templateStartedThreeDaysAgoShowsInTodaysPlan() {
        openTemplateEditor("晨读")
        composeRule.onNodeWithText("开始日期：${today.format(CompactDateFormatter)}").performScrollTo().performClick()
        // The date picker's typed form takes the robolectric locale's digits, month first.
        composeRule.onNodeWithContentDescription("Switch to text input mode").performClick()
        composeRule.onNode(hasSetTextAction() and hasText("Date", substring = true))
            .performTextReplacement(today.minusDays(3).format(DateTimeFormatter.ofPattern("MMddyyyy")))
        composeRule.onNodeWithText("确定").performClick()
        composeRule.onNodeWithText("保存").performClick()
        tab("计划")
        composeRule.scrollToListed(hasText("晨读"))
        // A daily template started three days ago yields tasks for those three days and today: 4
        // in all.
        assertEquals(4, databaseRule.queryInt("SELECT COUNT(*) FROM study_tasks WHERE title = '晨读'"))
    }

    @Test
    fun emptyTemplateTitleIsRefused() {
        // Only spaces count as an empty title, so save stays disabled.
        openTemplateEditor("   ")
        composeRule.onNodeWithText("保存").assertIsNotEnabled()
    }
}
