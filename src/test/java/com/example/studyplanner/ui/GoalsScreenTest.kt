/*
 * Compose tests for the goals screen, run on a fresh in-memory database whose first-run seed is
 * one sample goal with two tasks for today. They cover creating goals and the duplicate-name
 * check, progress after a linked task completes, deletion with and without the tasks, merging with
 * another goal or with a goal file, importing JSON goal files through a preview, and error
 * messages for bad files. Goal files are written to the cache dir and served through Robolectric's
 * content resolver shadow, then passed to the app by answering the document picker. Assertions
 * count rows with queryInt, mostly after polling up to 60 s.
 */
package com.example.studyplanner.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.studyplanner.InMemoryDatabaseRule
import com.example.studyplanner.MainActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class GoalsScreenTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()

    // The app's shared database is swapped for an in-memory one before MainActivity starts; the
    // fresh install seeds the sample goal with two tasks for today.
    private val databaseRule = InMemoryDatabaseRule()
    private val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * databaseRule is outer so its setup runs before composeRule launches the activity.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(databaseRule).around(composeRule)

    /**
     * The seeded goal's name, used both to find its card and in SQL.
     */
    private val sample = "示例：建立学习节奏"

    /**
     * Polls the count for up to 60 s, since saves reach the database after the click returns.
     */
    private fun waitForQuery(sql: String, expected: Int) = composeRule.waitUntil(60_000) { databaseRule.queryInt(sql) == expected }

    private fun openGoals() {
        composeRule.onNode(hasText("目标") and isSelectable()).performClick()
        // Waiting for the seeded card confirms the goals list has loaded.
        composeRule.waitForText(sample)
    }

    private fun nameField() = composeRule.onNode(hasSetTextAction() and hasText("目标名称"))

    private fun addGoal(name: String) {
        // onFirst, since the new-goal label may appear on more than one node.
        composeRule.onAllNodesWithText("新建目标").onFirst().performClick()
        nameField().performTextReplacement(name)
        composeRule.onNodeWithText("保存").performClick()
        // The name is inserted into the SQL as-is.
        waitForQuery("SELECT COUNT(*) FROM goals WHERE name = '$name'", 1)
        // Its card too, before the next step counts the goals on screen.
        composeRule.waitForText(name)
    }

    /** Writes [json] to the cache dir and serves it as the content URI the picker returns. */
    private fun goalFile(name: String, json: String): Uri {
        val file = File(context.cacheDir, name).apply { writeText(json) }
        val uri = Uri.parse("content://com.example.studyplanner.test/$name")
        // Each open gets a new stream over the same file, so the app can read it more than once.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        return uri
    }

    private fun answerPicker(uri: Uri) {
        val activity = composeRule.activity
        val request = shadowOf(activity).nextStartedActivityForResult
        // Delivers RESULT_OK with the Uri to the picker request the last click started.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        composeRule.waitForIdle()
    }

    private fun importFile(uri: Uri) {
        composeRule.onNodeWithText("从文件导入目标与任务").performClick()
        answerPicker(uri)
    }

    /**
     * Three tasks of 20, 30 and 40 minutes, all for today (offset 0), so a preview totals 90
     * minutes; extraGoalField is spliced right after the name inside the goal object and must
     * begin with a comma.
     */
    private fun goalJson(name: String, extraGoalField: String = "") = """
        {"formatVersion": 1, "goal": {"name": "$name"$extraGoalField}, "tasks": [
          {"title": "背单词 A", "estimatedMinutes": 20, "scheduleOffsetDays": 0},
          {"title": "背单词 B", "estimatedMinutes": 30, "scheduleOffsetDays": 0},
          {"title": "背单词 C", "estimatedMinutes": 40, "scheduleOffsetDays": 0}
        ]}
    """.trimIndent()

    @Test
    fun addsTwoGoalsAndRefusesDuplicateName() {
        openGoals()
        addGoal("高等数学")
        addGoal("英语")
        composeRule.onAllNodesWithText("新建目标").onFirst().performClick()
        nameField().performTextReplacement("英语")
        // The duplicate is reported while typing, before any save.
        composeRule.waitForText("已存在同名目标")
        // Save stays disabled for the duplicate name.
        composeRule.onNodeWithText("保存").assertIsNotEnabled()
        // Three goals: the seeded sample and the two added.
        assertEquals(3, databaseRule.queryInt("SELECT COUNT(*) FROM goals"))
    }

    @Test
    fun progressMovesWhenLinkedTaskCompletes() {
        openGoals()
        // None of the sample's two tasks is done yet.
        composeRule.waitForText("已完成 0/2", substring = true)
        composeRule.onNodeWithText(sample).performClick()
        // Scrolls the list until the sample's reading task is in view, so its complete button can
        // be clicked.
        composeRule.scrollToListed(hasText("阅读 30 分钟"))
        composeRule.onAllNodesWithContentDescription("完成任务").onFirst().performClick()
        // Confirms the completion dialog with its default values.
        composeRule.onNodeWithText("完成").performClick()
        // One of the two linked tasks now counts as done.
        composeRule.waitForText("已完成 1/2", substring = true)
    }

    @Test
    fun deleteKeepsTasksByDefaultAndDeletesThemWhenSettingsSaySo() {
        openGoals()
        composeRule.onNodeWithContentDescription("删除目标").performClick()
        composeRule.onNodeWithText("删除").performClick()
        waitForQuery("SELECT COUNT(*) FROM goals", 0)
        // With the default behaviour the sample's two tasks survive, unlinked (goalId NULL).
        assertEquals(2, databaseRule.queryInt("SELECT COUNT(*) FROM study_tasks WHERE goalId IS NULL"))

        // The settings' default preselects deleting the tasks too.
        context.getSharedPreferences(BehaviorPreferencesName, Context.MODE_PRIVATE).edit()
            .putString(GoalDeletionBehaviorPreferenceKey, GoalDeletionBehavior.DeleteTasks.name).commit()
        // Imports a goal with three tasks to delete under the new setting.
        importFile(goalFile("delete.json", goalJson("待删除")))
        composeRule.waitForText("导入预览")
        composeRule.onNodeWithText("导入").performClick()
        // The preview names the goal too, so wait for the goal card's own button.
        composeRule.waitUntilAtLeastOneExists(hasContentDescription("删除目标"), 60_000)
        composeRule.onNodeWithContentDescription("删除目标").performClick()
        composeRule.onNodeWithText("删除").performClick()
        waitForQuery("SELECT COUNT(*) FROM goals", 0)
        // 2 + 3 tasks before the delete, 2 after: the imported goal's three went with it and the
        // two unlinked ones stayed.
        assertEquals(2, databaseRule.queryInt("SELECT COUNT(*) FROM study_tasks"))
    }

    @Test
    fun mergesTwoGoalsUnderCustomName() {
        openGoals()
        addGoal("英语")
        // Two goals exist now, so onFirst picks one card's menu.
        composeRule.onAllNodesWithContentDescription("更多目标操作").onFirst().performClick()
        composeRule.onNodeWithText("与另一个目标合并").performClick()
        // The candidate list comes before the name choices, so the first match is goal B.
        composeRule.onAllNodes(isSelectable() and (hasText("英语") or hasText(sample))).onFirst().performClick()
        // Chooses a custom name instead of either goal's own.
        composeRule.onNodeWithText("自定义名称").performClick()
        nameField().performTextReplacement("合并后的目标")
        composeRule.onNodeWithText("合并").performClick()
        // Two goals merge into one.
        waitForQuery("SELECT COUNT(*) FROM goals", 1)
        // Both sample tasks end up under the new name; the added goal had none.
        assertEquals(2, databaseRule.queryInt("SELECT COUNT(*) FROM study_tasks t JOIN goals g ON t.goalId = g.id WHERE g.name = '合并后的目标'"))
    }

    @Test
    fun importsGoalFileWithThreeTasksIntoThePlan() {
        openGoals()
        importFile(goalFile("import.json", goalJson("单词计划")))
        composeRule.waitForText("导入预览")
        // 20 + 30 + 40 = 90 minutes over 3 tasks.
        composeRule.waitForText("共 3 个任务，预计 90 分钟")
        composeRule.onNodeWithText("导入").performClick()
        waitForQuery("SELECT COUNT(*) FROM goals WHERE name = '单词计划'", 1)
        // Switches to the plan tab to see the imported tasks.
        composeRule.onNode(hasText("计划") and isSelectable()).performClick()
        composeRule.waitForText("阅读 30 分钟")
        // Each imported task is scheduled for today and must be findable in today's list.
        listOf("背单词 A", "背单词 B", "背单词 C").forEach { composeRule.scrollToListed(hasText(it)) }
    }

    @Test
    fun badFilesShowTheirErrorAndImportNothing() {
        openGoals()
        // An extra goal field, color, is rejected by name.
        importFile(goalFile("unknown.json", goalJson("单词计划", """, "color": "red"""")))
        composeRule.waitForText("goal 包含未知字段 color", substring = true)
        // A file whose goal name equals the sample's is refused.
        importFile(goalFile("duplicate.json", goalJson(sample)))
        composeRule.waitForText("已存在同名目标", substring = true)
        // Neither bad file added a goal or a task.
        assertEquals(1, databaseRule.queryInt("SELECT COUNT(*) FROM goals"))
        // Still only the sample's two tasks.
        assertEquals(2, databaseRule.queryInt("SELECT COUNT(*) FROM study_tasks"))
    }

    @Test
    fun mergesFileIntoExistingGoal() {
        openGoals()
        // Only the sample goal exists, so its menu button is unique.
        composeRule.onNodeWithContentDescription("更多目标操作").performClick()
        composeRule.onNodeWithText("与目标任务文件合并").performClick()
        // The merge item launches the picker itself, so the picker is answered directly.
        answerPicker(goalFile("merge.json", goalJson("文件目标")))
        // The merge dialog names the target goal.
        composeRule.waitForText("合并文件到“$sample”")
        composeRule.onNodeWithText("合并").performClick()
        // 2 sample tasks + 3 from the file = 5, all under the sample goal.
        waitForQuery("SELECT COUNT(*) FROM study_tasks t JOIN goals g ON t.goalId = g.id WHERE g.name = '$sample'", 5)
        // The file's goal name is not added as a new goal.
        assertEquals(1, databaseRule.queryInt("SELECT COUNT(*) FROM goals"))
    }
}
