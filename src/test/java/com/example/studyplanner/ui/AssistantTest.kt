/*
 * Tests the assistant feature against a local HTTP server process started once for the class from
 * a Python script, whose first line of output is the port it listens on. A rule chain writes that
 * server's address into the assistant preferences, swaps in an in-memory database, then launches
 * MainActivity. The openAssistant helper picks an operation chip, enters a description and presses
 * generate; tests then follow the drafted task, goal file or question bank into its editor or
 * preview and poll the database until the saved rows appear. Token replacement and the
 * unreachable-server case are checked by calling AssistantClient directly or by pointing the
 * address at a closed port.
 */
package com.example.studyplanner.ui

import android.app.Application
import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.studyplanner.InMemoryDatabaseRule
import com.example.studyplanner.MainActivity
import com.example.studyplanner.data.assistant.AssistantBaseUrlKey
import com.example.studyplanner.data.assistant.AssistantClient
import com.example.studyplanner.data.assistant.AssistantOperation
import com.example.studyplanner.data.assistant.AssistantPreferencesName
import com.example.studyplanner.data.assistant.AssistantResult
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs the assistant against the stand-in server in stubs/, started on a free local port. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    companion object {
        /**
         * One process serves every test in the class.
         */
        private lateinit var server: Process
        /**
         * Zero until startStub reads the real port.
         */
        private var port = 0

        @BeforeClass
        @JvmStatic
        fun startStub() {
            server = ProcessBuilder("python3", "stubs/assistant_server.py", "--port", "0").start()
            // Blocks until the script's first output line, which must be the port number alone
            // (trimmed, then parsed as an Int).
            port = server.inputStream.bufferedReader().readLine().trim().toInt()
        }

        @AfterClass
        @JvmStatic
        fun stopStub() {
            // Ends the server process after the last test.
            server.destroy()
        }
    }

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val preferences = context.getSharedPreferences(AssistantPreferencesName, Context.MODE_PRIVATE)

    // The stub's address is set and the shared database swapped before the app starts.
    private val databaseRule = InMemoryDatabaseRule()
    /**
     * Runs before each test; commit writes synchronously, so the address is stored before the
     * activity starts.
     */
    private val stubAddressRule = object : ExternalResource() {
        override fun before() {
            preferences.edit().putString(AssistantBaseUrlKey, "http://127.0.0.1:$port").commit()
        }
    }
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(stubAddressRule).around(databaseRule).around(composeRule)

    private fun openAssistant(operation: String, description: String) {
        composeRule.onAllNodesWithContentDescription("打开菜单").onFirst().performClick()
        composeRule.onNodeWithText("智能辅助").performClick()
        // The operation chips are checkboxes; a tab may carry the same word.
        composeRule.onNode(hasText(operation) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Checkbox)).performClick()
        composeRule.onNode(hasSetTextAction() and hasText("描述")).performTextReplacement(description)
        // Sends the request; the tests wait on the resulting screen or rows.
        composeRule.onNodeWithText("生成").performClick()
    }

    @Test
    fun draftedTaskOpensTheEditorAndIsSaved() {
        // The description carries a title, a duration and a priority word, each checked against
        // the saved row.
        openAssistant("任务", "复习线性代数 45分钟 高优先")
        // A drafted task opens the task editor rather than being saved directly.
        composeRule.waitForText("新建任务")
        composeRule.onNode(hasSetTextAction() and hasText("复习线性代数")).assertExists()
        composeRule.onNodeWithText("保存").performClick()
        // Passes only when the title, 45 minutes and priority 3 all land in one row.
        awaitCount("SELECT COUNT(*) FROM study_tasks WHERE title = '复习线性代数' AND estimatedMinutes = 45 AND priority = 3", 1)
    }

    /** Polled with the main thread let go between reads, so the app's writes can finish. */
    private fun awaitCount(sql: String, expected: Int) {
        // Up to 600 rounds of 100 ms, about 60 s before giving up.
        repeat(600) {
            if (databaseRule.queryInt(sql) == expected) return
            Thread.sleep(100)
            composeRule.waitForIdle()
        }
        // A final assert, so a timeout reports the actual count instead of just failing silently
        // after the loop.
        assertEquals(expected, databaseRule.queryInt(sql))
    }

    @Test
    fun draftedGoalFileIsPreviewedAndImported() {
        // First line is the goal name; each later line is one task with its minutes.
        openAssistant("目标", "考研英语\n背单词 30分钟\n阅读 60分钟")
        composeRule.waitForText("导入预览")
        composeRule.onNodeWithText("导入").performClick()
        // Both task lines must be saved and linked to the new goal.
        awaitCount("SELECT COUNT(*) FROM study_tasks t JOIN goals g ON t.goalId = g.id WHERE g.name = '考研英语'", 2)
    }

    @Test
    fun draftedBankIsPreviewedAndImported() {
        openAssistant("题库", "题库：算术\n\n1+1=?\nA. 1\nB. 2\n答案：B")
        // The preview summarises the parsed bank and its single question.
        composeRule.waitForText("题库「算术」共 1 题", substring = true)
        composeRule.onNodeWithText("导入题库").performClick()
        // The bank row records its question count, here 1.
        awaitCount("SELECT COUNT(*) FROM question_banks WHERE name = '算术' AND questionCount = 1", 1)
    }

    @Test
    fun missingDetailsAreAskedFor() {
        // A goal name with no tasks is not enough to draft from.
        openAssistant("目标", "考研英语")
        composeRule.waitForText("还需要补充", substring = true)
        // The follow-up prompt asks for the task list.
        composeRule.onNodeWithText("任务列表", substring = true).assertExists()
    }

    @Test
    fun staleTokenIsReplacedOnceAndTheRequestRetried() = runBlocking {
        // A 48-character token is stored under the key the client reads, before the request is
        // made.
        preferences.edit().putString("device_token", "x".repeat(48)).commit()
        val result = AssistantClient(context).generate(AssistantOperation.Goal, "考研英语\n背单词 30分钟\n阅读 60分钟", null, emptyList())
        // A Ready result shows the request succeeded despite the old token.
        assertTrue(result is AssistantResult.Ready)
        assertTrue((result as AssistantResult.Ready).payload.contains("背单词"))
        // The stored token changed, so the client wrote a new one.
        assertNotEquals("x".repeat(48), preferences.getString("device_token", null))
    }

    @Test
    fun unreachableServiceBecomesAnError() {
        // Points the address at port 1 after launch but before generate is pressed, so the request
        // cannot connect.
        preferences.edit().putString(AssistantBaseUrlKey, "http://127.0.0.1:1").commit()
        openAssistant("任务", "复习")
        composeRule.waitForText("无法完成生成", substring = true)
        // A failed generation saves no task.
        assertEquals(0, databaseRule.queryInt("SELECT COUNT(*) FROM study_tasks WHERE title = '复习'"))
    }
}
