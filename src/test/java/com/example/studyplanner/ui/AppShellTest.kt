/*
 * Robolectric Compose tests that drive MainActivity through its tab bar, navigation drawer, meal
 * editor, theme dialog and the settings page's backup and CSV exports. Every test runs on a fresh
 * in-memory database set up by the rule chain before the activity launches. Helpers open drawer
 * pages, pick tabs by selectable text, and answer the system document picker by handing a
 * registered content Uri back as the activity result. Those Uris are backed by cache-dir files
 * through Robolectric's content resolver shadow, so a test can read what the app wrote and feed it
 * back in. Database state is checked with raw SQL through openHelper.
 */
package com.example.studyplanner.ui

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.example.studyplanner.InMemoryDatabaseRule
import com.example.studyplanner.MainActivity
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class AppShellTest {
    /**
     * The application context supplies the cache dir, SharedPreferences and the content resolver
     * that the shadow registers Uris on.
     */
    private val context = ApplicationProvider.getApplicationContext<Application>()

    // The app's shared database is swapped for an in-memory one before MainActivity starts.
    private val databaseRule = InMemoryDatabaseRule()
    /**
     * A getter, so the database is read from the rule each time it is used rather than once when
     * the test object is built.
     */
    private val database get() = databaseRule.database
    /**
     * Launches MainActivity when its statement runs, which the chain nests inside databaseRule.
     */
    private val composeRule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(databaseRule).around(composeRule)

    private fun openDrawerPage(label: String) {
        // onFirst tolerates more than one node carrying the menu description; the first one opens
        // the drawer.
        composeRule.onAllNodesWithContentDescription("打开菜单").onFirst().performClick()
        composeRule.onNodeWithText(label).performClick()
        // Lets the drawer close and the page compose before the caller looks for its text.
        composeRule.waitForIdle()
    }

    /**
     * Requiring isSelectable matches the tab itself and not a heading or button that shows the
     * same word.
     */
    private fun tab(label: String) = composeRule.onNode(hasText(label) and isSelectable())

    private fun addMeal(note: String) {
        tab("饮食").performClick()
        composeRule.onAllNodesWithText("记录").onFirst().performClick()
        // A text field exposes its label as text, so the empty note field is found by label
        // together with its set-text action.
        composeRule.onNode(hasSetTextAction() and hasText("吃了什么")).performTextReplacement(note)
        composeRule.onNodeWithText("保存").performClick()
        // Waiting for the note in the list means later steps see the saved entry, not the open
        // editor.
        composeRule.waitForText(note)
    }

    /** Scrolls the settings list to a button below the fold and clicks it. */
    private fun clickSettingsButton(label: String) {
        // Scrolling the container to the labelled node first brings a button that is not yet on
        // screen into view, so the onNodeWithText lookup can find and click it.
        composeRule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(label))
        composeRule.onNodeWithText(label).performClick()
    }

    /**
     * A content Uri whose streams Robolectric's resolver serves from [file] (opening file:// Uris
     * for writing needs JDK module access the test JVM lacks).
     */
    private fun documentUri(file: File): Uri {
        // A content Uri goes through the resolver shadow; the file name keeps each test file's Uri
        // distinct.
        val uri = Uri.parse("content://test.documents/${file.name}")
        // Each open gets a new stream, and FileOutputStream truncates, so an export overwrites the
        // file rather than appending.
        shadowOf(context.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(file) }
        // Registered on the same Uri, so a restore reads back exactly what the export wrote.
        shadowOf(context.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
        return uri
    }

    /** Answers the system document picker the shell just launched with [uri]. */
    private fun answerPicker(uri: Uri) {
        val activity = composeRule.activity
        // Takes the intent the shell most recently started for a result, which is the picker
        // launched by the preceding click.
        val request = shadowOf(activity).nextStartedActivityForResult
        // Delivers RESULT_OK with the Uri as data to that request, as the picker would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        // Lets the app finish handling the result and recompose before the next assertion.
        composeRule.waitForIdle()
    }

    @Test
    fun startsOnPlanAndTabsSwitch() {
        tab("计划").assertIsSelected()
        // The task button appears only on the plan page, confirming the start tab's content and
        // not just its selection.
        composeRule.waitForText("+ 任务")
        tab("饮食").performClick()
        composeRule.waitForText("今天你吃饭了吗")
        tab("目标").performClick()
        composeRule.waitForText("学习目标")
        tab("统计").performClick()
        composeRule.waitForText("学习时长按完成时填写的实际分钟数计算")
        // Checks that selection followed the clicks to the last tab.
        tab("统计").assertIsSelected()
    }

    @Test
    fun drawerOpensSettingsAndGuide() {
        openDrawerPage("设置")
        composeRule.waitForText("调整任务、统计和题库背题偏好")
        openDrawerPage("用户指南")
        composeRule.waitForText("了解计划、记录、统计和题库背题")
        // The guide page has a section for meal records.
        composeRule.onNodeWithText("饮食记录").assertExists()
    }

    @Test
    fun mealIsAddedEditedAndDeleted() {
        addMeal("米饭和青菜")
        // The editor opens prefilled, so the note field is then found by its current text.
        composeRule.onNodeWithContentDescription("编辑饮食记录").performClick()
        composeRule.onNode(hasSetTextAction() and hasText("米饭和青菜")).performTextReplacement("面条")
        composeRule.onNodeWithText("午餐").performClick()
        composeRule.onNode(hasSetTextAction() and hasText("就餐时间")).performTextReplacement("12:30")
        // Three known bytes, compared after saving to prove the stored image is a byte-for-byte
        // copy.
        val photo = File(context.cacheDir, "photo.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The picker button is below the editor's visible area and must be scrolled to before
        // clicking.
        composeRule.onNodeWithText("选择图片").performScrollTo().performClick()
        answerPicker(documentUri(photo))
        composeRule.onNodeWithText("保存").performClick()
        composeRule.waitForText("面条")
        composeRule.waitForText("午餐")
        composeRule.waitForText("12:30")
        // The picked photo is kept as the app's own copy, not as the picker's Uri.
        val stored = database.openHelper.readableDatabase.query("SELECT imageUri FROM meal_entries").use { cursor ->
            cursor.moveToFirst()
            // The table holds just the one meal added above, so the first row is it.
            Uri.parse(cursor.getString(0))
        }
        // The stored Uri's path must name a readable file; !! makes the test fail if the Uri has
        // no path.
        assertEquals(listOf<Byte>(1, 2, 3), File(stored.path!!).readBytes().toList())
        composeRule.onNodeWithContentDescription("删除饮食记录").performClick()
        // Allows up to 60 s for the delete to reach the screen.
        composeRule.waitUntilDoesNotExist(hasText("面条"), 60_000)
        // With its only meal deleted, the day shows its empty-state text.
        composeRule.waitForText("这一天还没有饮食记录")
    }

    @Test
    fun themeModeIsKeptAfterRestart() {
        openDrawerPage("外观与主题")
        composeRule.onNodeWithText("深色").performClick()
        composeRule.onNodeWithText("完成").performClick()
        // The preferences file name and key are the app's own constants, so the test reads the
        // same store the theme dialog writes.
        val preferences = context.getSharedPreferences(ThemePreferencesName, Context.MODE_PRIVATE)
        // The mode is stored by the string Dark.
        assertEquals("Dark", preferences.getString(ThemeModePreferenceKey, null))

        // recreate destroys and rebuilds the activity; reopening the dialog checks the choice is
        // still selected afterwards.
        composeRule.activityRule.scenario.recreate()
        openDrawerPage("外观与主题")
        composeRule.onNodeWithText("深色").assertIsSelected()
    }

    @Test
    fun backupIsExportedAndRestored() {
        // A meal is added first so the backup has a row to carry.
        addMeal("备份里的早餐")
        val backup = File(context.cacheDir, "backup.zip")
        openDrawerPage("设置")
        clickSettingsButton("导出备份")
        answerPicker(documentUri(backup))
        composeRule.waitForText("备份已导出")
        // Only checks that the export wrote something; the archive's contents are checked by the
        // restore below.
        assertTrue(backup.length() > 0)
        // The snackbar covers the bottom of the list until it times out.
        composeRule.waitUntilDoesNotExist(hasText("备份已导出"), 60_000)

        // The meal is removed after the export, so only the restore can bring it back.
        database.openHelper.writableDatabase.execSQL("DELETE FROM meal_entries")
        clickSettingsButton("恢复备份")
        answerPicker(documentUri(backup))
        // The restore asks for confirmation before replacing current data.
        composeRule.waitForText("恢复后当前数据会被备份内容替换。")
        composeRule.onNodeWithText("恢复").performClick()
        // Restore finishes off the UI thread, so the table is polled for up to 60 s; on an empty
        // table moveToFirst is false and the note is never read.
        composeRule.waitUntil(60_000) {
            database.openHelper.readableDatabase.query("SELECT note FROM meal_entries").use { cursor ->
                cursor.moveToFirst() && cursor.getString(0) == "备份里的早餐"
            }
        }
    }

    @Test
    fun studyCsvIsWritten() {
        val csv = File(context.cacheDir, "sessions.csv")
        openDrawerPage("设置")
        clickSettingsButton("导出学习记录 CSV")
        answerPicker(documentUri(csv))
        composeRule.waitForText("学习记录 CSV 已导出")
        // Only non-blank output is checked, not the CSV's columns or rows.
        assertTrue(csv.readText().isNotBlank())
    }
}
