/*
 * Drives the question-bank screen of MainActivity end to end under Robolectric, on an in-memory
 * database that the rule chain puts in place before the activity starts. Most tests open the
 * library from the drawer and import a JSON bank. The import writes the JSON to the cache
 * directory and answers the document picker with a content URI served from that file. The tests
 * then click through quiz, wrong-book, folder and progress flows. Checks read the screen through
 * the shared text waits and the database through raw SQL counts, polled until they settle. The
 * last test calls questionsForMode directly on hand-built rows, with no UI.
 */
package com.example.studyplanner.ui

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.getBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.example.studyplanner.InMemoryDatabaseRule
import com.example.studyplanner.MainActivity
import com.example.studyplanner.data.model.QuestionProgressEntity
import com.example.studyplanner.data.model.QuestionType
import com.example.studyplanner.data.model.QuestionWithProgress
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
// Tall so the whole quiz page fits; 320dp wide because under Robolectric a wider screen keeps any
// AlertDialog holding a text field re-measuring without end (a plain Material3 one too).
@Config(qualifiers = "w320dp-h1600dp")
class QuestionBankScreenTest {
    /**
     * Application context whose cache directory holds the bank and progress files and whose
     * content resolver the shadow serves them through.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()

    // The app's shared database is swapped for an in-memory one before MainActivity starts.
    private val databaseRule = InMemoryDatabaseRule()
    /**
     * Read through the rule on each use rather than captured at construction, so it is whatever
     * database the rule holds once its statement runs.
     */
    private val database get() = databaseRule.database
    private val composeRule = createAndroidComposeRule<MainActivity>()

    /**
     * The database rule is outer, so the in-memory database is in place before the compose rule
     * launches MainActivity and is torn down only after the activity is gone.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(databaseRule).around(composeRule)

    /**
     * Answers are zero-based option indices shown as letters: [1] on the first question makes B
     * correct, and [0, 2] on the second makes A and C correct.
     */
    private val bankJson = """
        {"name": "算术", "description": "加法", "questions": [
          {"type": "single", "prompt": "1+1=?", "options": ["1", "2"], "answers": [1], "explanation": "一加一等于二"},
          {"type": "multiple", "prompt": "哪些是偶数？", "options": ["2", "3", "4"], "answers": [0, 2]},
          {"type": "single", "prompt": "2+2=?", "options": ["4", "5"], "answers": [0]}
        ]}
    """.trimIndent()

    /**
     * Waits for the import button so that later clicks in the library find it.
     */
    private fun openLibrary() {
        composeRule.onAllNodesWithContentDescription("打开菜单").onFirst().performClick()
        composeRule.onNodeWithText("题库背题").performClick()
        composeRule.waitForText("导入题库")
    }

    /**
     * Polls read up to 600 times, 100 ms apart, with the UI idled between, so for about a minute;
     * the closing assertEquals reports the last value read if it never matched.
     */
    private fun <T> await(expected: T, read: () -> T) {
        repeat(600) { if (read() == expected) return; Thread.sleep(100); composeRule.waitForIdle() }
        assertEquals(expected, read())
    }

    /**
     * Waits until the single integer that sql returns equals expected, for database writes that
     * land some time after the click that caused them.
     */
    private fun awaitCount(expected: Int, sql: String) = await(expected) { databaseRule.queryInt(sql) }

    /**
     * Fills the text field matched by the text '名称' in the open name dialog, saves, and waits
     * until the name shows.
     */
    private fun nameDialog(name: String) {
        composeRule.onNode(hasSetTextAction() and hasText("名称")).performTextReplacement(name)
        composeRule.onNodeWithText("保存").performClick()
        composeRule.waitForText(name)
    }

    /**
     * Writes the JSON into the cache directory under name, then imports it through the picker.
     */
    private fun importBank(name: String, json: String) {
        File(context.cacheDir, name).writeText(json)
        pickFile(name, "导入题库")
    }

    /** Clicks [button] and answers its document picker with a cache file served for reading and writing. */
    private fun pickFile(name: String, button: String) {
        val file = File(context.cacheDir, name)
        val uri = Uri.parse("content://com.example.studyplanner.test/$name")
        // Each supplier opens a fresh stream on the same file, so a progress export writes the
        // file that a later restore reads back.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        shadowOf(context.contentResolver).registerOutputStreamSupplier(uri) { file.outputStream() }
        composeRule.onNodeWithText(button).performClick()
        val activity = composeRule.activity
        // The shadow records the picker request the click started; answering it with RESULT_OK and
        // the URI as data hands the file to the app as a user's pick would.
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Lets the result callback and the import or export it starts run before the caller checks
        // the screen.
        composeRule.waitForIdle()
    }

    @Test
    fun importedBankIsPractisedAndAWrongAnswerGoesToTheWrongBookUntilMastered() {
        openLibrary()
        importBank("bank.json", bankJson)
        // An imported bank opens straight in the quiz.
        composeRule.waitForText("3 题 · 错题 0", substring = true)
        composeRule.waitForText("1+1=?")
        // Option A is 1 while the answer is B, so this answer is wrong and puts the question in
        // the wrong book, which raises the header count from 0 to 1.
        composeRule.onNodeWithText("A. 1").performClick()
        composeRule.onNodeWithText("提交").performClick()
        composeRule.waitForText("回答错误")
        composeRule.waitForText("正确答案：B")
        composeRule.waitForText("解析：一加一等于二")
        composeRule.waitForText("3 题 · 错题 1", substring = true)
        // A right answer keeps its question out of the wrong book.
        composeRule.onNodeWithText("下一题").performClick()
        // 2 and 4 are options A and C, the full answer [0, 2].
        composeRule.onNodeWithText("A. 2").performClick()
        composeRule.onNodeWithText("C. 4").performClick()
        composeRule.onNodeWithText("提交").performClick()
        composeRule.waitForText("回答正确")

        // Only the first question was answered wrong, so the wrong book holds one question and
        // shows it as 1 of 1.
        composeRule.onNodeWithText("错题本").performClick()
        composeRule.waitForText("1+1=?")
        composeRule.waitForText("第 1 / 1 题", substring = true)
        // Marking it mastered takes it out of the wrong book, both on screen and in
        // question_progress.
        composeRule.onNodeWithText("已掌握").performClick()
        composeRule.waitForText("错题本是空的")
        assertEquals(0, databaseRule.queryInt("SELECT COUNT(*) FROM question_progress WHERE inWrongBook = 1"))
    }

    /** Answers the question on screen; it stays there with its own verdict and correct answer. */
    private fun answer(prompt: String, option: String, verdict: String) {
        composeRule.waitForText(prompt)
        composeRule.onNodeWithText(option).performClick()
        composeRule.onNodeWithText("提交").performClick()
        composeRule.waitForText(verdict)
        composeRule.onNodeWithText(prompt).assertExists()
        // Every question passed in here has option A as its answer.
        composeRule.onNodeWithText("正确答案：A").assertExists()
    }

    /** In [mode], one question answered right, then the next one wrong. */
    private fun answerRightThenWrong(mode: String) {
        composeRule.waitForText(mode)
        // Scrolled first because the mode chip may sit outside the visible part of its row.
        composeRule.onNodeWithText(mode).performScrollTo().performClick()
        answer("1+1=?", "A. 2", "回答正确")
        composeRule.onNodeWithText("下一题").performClick()
        answer("2+2=?", "B. 5", "回答错误")
    }

    @Test
    fun feedbackStaysOnTheAnsweredQuestionInModesThatDropOrMoveIt() {
        openLibrary()
        importBank("review.json", """{"name": "复习", "questions": [
            {"type": "single", "prompt": "1+1=?", "options": ["2", "3"], "answers": [0]},
            {"type": "single", "prompt": "2+2=?", "options": ["4", "5"], "answers": [0]}]}""")
        // In the unanswered mode, answering a question takes it out of the mode, yet it must stay
        // on screen with its verdict.
        answerRightThenWrong("未做题")
        for (mode in listOf("错题本", "易错题", "今日复习")) {
            // Both answered wrong before and due now, 1+1 the more recent: each is in all three modes.
            runBlocking {
                // lastAnsweredAt 2000 against 1000 makes 1+1 the more recent, and nextReviewAt 0
                // makes both due. The upsert replaces whatever progress the previous round's
                // answers left.
                listOf("1+1=?" to 2_000L, "2+2=?" to 1_000L).forEach { (prompt, answeredAt) ->
                    val id = databaseRule.queryInt("SELECT id FROM questions WHERE prompt = '$prompt'").toLong()
                    // A question with no progress row yet gets a blank one for its id.
                    val progress = database.questionProgressDao().getForQuestion(id) ?: QuestionProgressEntity(questionId = id)
                    database.questionProgressDao().upsert(
                        progress.copy(attempts = 1, correctCount = 0, wrongCount = 1, lastAnsweredAt = answeredAt, inWrongBook = true, nextReviewAt = 0, intervalDays = 1),
                    )
                }
            }
            answerRightThenWrong(mode)
        }
    }

    @Test
    fun questionHeaderShowsEachTypesLabel() {
        openLibrary()
        importBank("types.json", """{"name": "题型", "questions": [
            {"type": "single", "prompt": "单", "options": ["a", "b"], "answers": [0]},
            {"type": "multiple", "prompt": "多", "options": ["a", "b"], "answers": [0, 1]},
            {"type": "indeterminate", "prompt": "不定", "options": ["a", "b"], "answers": [0]}]}""")
        // withIndex counts from 0 and the header counts from 1, so the first header is 第 1 / 3 题 ·
        // 单选 and the third shows the label for the indeterminate type.
        for ((position, label) in listOf("单选", "多选", "不定项").withIndex()) {
            composeRule.waitForText("第 ${position + 1} / 3 题 · $label")
            composeRule.onNodeWithText("下一题").performClick()
        }
    }

    /**
     * Top edge, in root coordinates, of the first node with that text; rows are compared by it to
     * tell their order on screen.
     */
    private fun top(text: String) = composeRule.onAllNodesWithText(text)[0].getBoundsInRoot().top

    /**
     * Runs raw SQL on Room's readable connection and collects the first column of each row until
     * moveToNext fails; use closes the cursor.
     */
    private fun names(sql: String): List<String> =
        database.openHelper.readableDatabase.query(sql).use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    /** Long-presses the lower row's drag handle and drags it above the upper one; the new order shows and is stored. */
    private fun dragLowerAbove(rows: List<String>, storedOrder: String) {
        // Sorting by top gives the two rows in screen order, whatever order they were passed in.
        val (upper, lower) = rows.sortedBy(::top)
        // Takes the second drag handle in the semantics tree as the lower row's.
        composeRule.onAllNodesWithContentDescription("拖动排序")[1].performTouchInput {
            down(center)
            // Holding past the long-press timeout starts the drag; the ten moves then carry it 150
            // px up, past the upper row.
            advanceEventTime(viewConfiguration.longPressTimeoutMillis + 100)
            repeat(10) { moveBy(Offset(0f, -15f)) }
            up()
        }
        // Waits for the stored order first, since the database write lands after the gesture, then
        // checks the drawn order too.
        await(listOf(lower, upper)) { names(storedOrder) }
        assertTrue(top(lower) < top(upper))
    }

    @Test
    fun dragHandlesReorderBanksAndSubFolders() {
        openLibrary()
        for (name in listOf("甲", "乙")) {
            importBank("$name.json", bankJson.replace("算术", name))
            // An imported bank opens in the quiz.
            composeRule.waitUntilAtLeastOneExists(hasContentDescription("返回题库"), 60_000)
            composeRule.onNodeWithContentDescription("返回题库").performClick()
            composeRule.waitForText(name)
        }
        // Banks are ordered in the table by sortOrder, so the dragged bank must now come first.
        dragLowerAbove(listOf("甲", "乙"), "SELECT name FROM question_banks ORDER BY sortOrder")

        composeRule.onNodeWithText("新建文件夹").performClick()
        nameDialog("英语")
        // Opens the first '更多' menu and enters that folder, so the next two folders are made
        // inside 英语.
        composeRule.onAllNodesWithText("更多")[0].performClick()
        composeRule.onNodeWithText("打开").performClick()
        composeRule.waitForText("上一级")
        for (folder in listOf("单词", "语法")) {
            composeRule.onNodeWithText("新建文件夹").performClick()
            nameDialog(folder)
        }
        // Only the two subfolders have a parent, so this query lists just them.
        dragLowerAbove(listOf("单词", "语法"), "SELECT name FROM question_bank_folders WHERE parentFolderId IS NOT NULL ORDER BY sortOrder")
    }

    @Test
    fun multipleChoiceNeedsEveryCorrectOption() {
        openLibrary()
        importBank("bank.json", bankJson)
        composeRule.waitForText("1+1=?")
        composeRule.onNodeWithText("下一题").performClick()
        composeRule.waitForText("哪些是偶数？")
        // Choosing A alone, out of the answers A and C, is judged wrong.
        composeRule.onNodeWithText("A. 2").performClick()
        composeRule.onNodeWithText("提交").performClick()
        composeRule.waitForText("回答错误")
        composeRule.waitForText("正确答案：A、C")
    }

    @Test
    fun invalidBankShowsTheParserMessageAndImportsNothing() {
        openLibrary()
        // A single-choice question listing two answers fails parsing; the parser's message is
        // shown and no bank row is written.
        importBank("bad.json", """{"name": "坏", "questions": [{"type": "single", "prompt": "?", "options": ["a", "b"], "answers": [0, 1]}]}""")
        composeRule.waitForText("单选题，只能有 1 个正确答案", substring = true)
        assertEquals(0, databaseRule.queryInt("SELECT COUNT(*) FROM question_banks"))
    }

    @Test
    fun bankInASubFolderIsRenamedMovedAndDeletedWithItsFolder() {
        openLibrary()
        // Creates 英语 at the root and opens it, then creates 单词 inside it and opens that, so the
        // bank is imported two levels down.
        for (folder in listOf("英语", "单词")) {
            composeRule.onNodeWithText("新建文件夹").performClick()
            nameDialog(folder)
            composeRule.onNodeWithText("更多").performClick()
            composeRule.onNodeWithText("打开").performClick()
            composeRule.waitForText("上一级")
        }
        importBank("bank.json", bankJson)
        composeRule.waitForText("3 题 · 错题 0", substring = true)
        composeRule.onNodeWithContentDescription("返回题库").performClick()
        composeRule.waitForText("更多")
        composeRule.onNodeWithText("更多").performClick()
        composeRule.onNodeWithText("重命名").performClick()
        nameDialog("几何")
        composeRule.onNodeWithText("更多").performClick()
        composeRule.onNodeWithText("移动").performClick()
        // Matching only inside the dialog keeps other nodes with the same text out of the match.
        composeRule.onNode(hasText("英语") and hasAnyAncestor(isDialog())).performClick()
        awaitCount(1, "SELECT COUNT(*) FROM question_banks b JOIN question_bank_folders f ON b.folderId = f.id WHERE f.name = '英语' AND b.name = '几何'")

        // Back at the root, 英语 is the only row, so '更多' is its menu; deleting it must remove the
        // moved bank and the subfolder inside it, which the two counts check.
        composeRule.onNodeWithText("根目录").performClick()
        composeRule.onNodeWithText("更多").performClick()
        composeRule.onNodeWithText("删除").performClick()
        // Confirms in the dialog, whose button carries the same text as the menu item.
        composeRule.onNode(hasText("删除") and hasAnyAncestor(isDialog())).performClick()
        awaitCount(0, "SELECT COUNT(*) FROM question_banks")
        assertEquals(0, databaseRule.queryInt("SELECT COUNT(*) FROM question_bank_folders"))
    }

    @Test
    fun favouriteAndProgressSurviveExportResetAndRestore() {
        openLibrary()
        importBank("bank.json", bankJson)
        composeRule.waitForText("1+1=?")
        // The button's content description flips to 取消收藏 once the favourite is stored.
        composeRule.onNodeWithContentDescription("收藏").performClick()
        composeRule.waitUntilAtLeastOneExists(hasContentDescription("取消收藏"), 60_000)
        composeRule.onNodeWithText("A. 1").performClick()
        composeRule.onNodeWithText("提交").performClick()
        composeRule.waitForText("3 题 · 错题 1", substring = true)
        // The export writes the favourite and the wrong answer into the cache file; the reset then
        // clears the wrong count and the restore reads the same file, bringing it back to 1.
        pickFile("progress.json", "导出进度")
        composeRule.waitForText("题库进度已导出。")
        composeRule.onNodeWithText("重置进度").performClick()
        composeRule.onNodeWithText("重置").performClick()
        composeRule.waitForText("3 题 · 错题 0", substring = true)
        pickFile("progress.json", "恢复进度")
        composeRule.waitForText("题库进度已恢复。")
        composeRule.waitForText("3 题 · 错题 1", substring = true)
        // The last chip sits past the 320dp width of the scrolling chip row.
        composeRule.onNodeWithText("收藏").performScrollTo().performClick()
        // Only the favourited question is in this mode, so after the restore it shows as 1 of 1.
        composeRule.waitForText("第 1 / 1 题", substring = true)
        composeRule.waitForText("1+1=?")
    }

    @Test
    fun quizModesPickTheirQuestions() {
        // Builds a row for bank 1 with empty options and answers and with the id as its order;
        // attempts, correct, wrong, favourite and review fill its progress fields, where null
        // means no progress.
        fun question(id: Long, attempts: Int?, correct: Int?, wrong: Int?, review: Long?, favorite: Boolean?) =
            QuestionWithProgress(id, 1, QuestionType.Single, "q$id", "[]", "[]", "", id.toInt(), attempts, correct, wrong, null, null, favorite, review, null)
        val fresh = question(1, null, null, null, null, null)
        val difficult = question(2, 3, 1, 2, 500, true)
        val learned = question(3, 2, 2, 0, 2_000, false)
        val all = listOf(fresh, difficult, learned)
        // difficult is passed as the only wrong-book question; now = 1000 makes review time 500
        // due and 2000 not yet; the fixed seed makes the random order repeatable.
        fun ids(mode: QuizMode) = questionsForMode(mode, all, listOf(difficult), now = 1_000, seed = 1).map { it.id }
        // Only fresh has no attempts.
        assertEquals(listOf(1L), ids(QuizMode.Unanswered))
        // Only difficult has any wrong answers.
        assertEquals(listOf(2L), ids(QuizMode.Difficult))
        // Only difficult's review time of 500 is at or before now = 1000; learned's 2000 is still
        // ahead.
        assertEquals(listOf(2L), ids(QuizMode.Review))
        assertEquals(listOf(2L), ids(QuizMode.Favorite))
        assertEquals(listOf(2L), ids(QuizMode.Wrong))
        // Random keeps every question, so only the set of ids is compared, not their order.
        assertEquals(setOf(1L, 2L, 3L), ids(QuizMode.Random).toSet())
    }
}
