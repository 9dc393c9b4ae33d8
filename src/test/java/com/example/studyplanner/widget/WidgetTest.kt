package com.example.studyplanner.widget

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.example.studyplanner.LaunchActionNewTask
import com.example.studyplanner.ExtraLaunchAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.example.studyplanner.MainActivity
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.data.model.GoalEntity
import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.model.TaskStatus
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule
    val composeRule = createEmptyComposeRule()

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val store = WidgetConfigStore(context)
    private lateinit var database: AppDatabase

    @Before
    fun setUp() {
        database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
        // The widget classes open the app's shared database; point it at the in-memory one.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, database)
        // Robolectric runs no startup provider, and WorkManager's instance is static: each test
        // gets a fresh one on its own application.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().build()))
    }

    @After
    fun tearDown() {
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        database.close()
    }

    /** Places one study-tasks widget, as the launcher would, and returns its id. */
    private fun placeWidget(): Int {
        val provider = ComponentName(context, StudyTasksWidgetReceiver::class.java)
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        manager.addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
        manager.bindAppWidgetId(21, provider)
        return 21
    }

    private fun insert(task: StudyTaskEntity): StudyTaskEntity = runBlocking {
        task.copy(id = database.studyTaskDao().insert(task))
    }

    private fun task(date: LocalDate = LocalDate.now()) =
        StudyTaskEntity(goalId = null, title = "刷题", estimatedMinutes = 20, scheduledDate = date)

    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000L
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertTrue(condition())
    }

    @Test
    fun readerShowsTodaysPendingTasksOnceConfigured() = runBlocking {
        val id = placeWidget()
        val unconfigured = WidgetTaskReader(context).read(id)
        assertFalse(unconfigured.canAdd)
        assertEquals("请点击标题配置小组件", unconfigured.message)

        store.save(id, WidgetConfig(WidgetScope.Today))
        val today = insert(task())
        insert(task(LocalDate.now().plusDays(1)))
        insert(task().copy(status = TaskStatus.Completed))
        val snapshot = WidgetTaskReader(context).read(id)
        assertEquals("今日待办", snapshot.title)
        assertEquals(listOf(today.id), snapshot.tasks.map { it.id })
        assertTrue(snapshot.canAdd)
        assertEquals(store.generation(), snapshot.generation)
    }

    @Test
    fun tickingTaskInWidgetCompletesIt() {
        val id = placeWidget()
        store.save(id, WidgetConfig(WidgetScope.Today))
        val task = insert(task())
        runBlocking {
            CompleteWidgetTaskAction().onAction(
                context,
                GlanceAppWidgetManager(context).getGlanceIdBy(id),
                actionParametersOf(TaskIdKey to task.id, CreatedAtKey to task.createdAt, GenerationKey to store.generation()),
            )
        }
        waitUntil { runBlocking { database.studyTaskDao().getById(task.id) }?.status == TaskStatus.Completed }
    }

    @Test
    fun tickOnChangedTaskIsRefusedWithMessage() {
        val id = placeWidget()
        store.save(id, WidgetConfig(WidgetScope.Today))
        val task = insert(task())
        runBlocking {
            CompleteWidgetTaskAction().onAction(
                context,
                GlanceAppWidgetManager(context).getGlanceIdBy(id),
                // The widget showed an older row under this id.
                actionParametersOf(TaskIdKey to task.id, CreatedAtKey to task.createdAt - 1, GenerationKey to store.generation()),
            )
        }
        waitUntil { ShadowToast.getTextOfLatestToast() == "任务或小组件已变化，正在刷新" }
        assertEquals(TaskStatus.Pending, runBlocking { database.studyTaskDao().getById(task.id) }?.status)
    }

    @Test
    fun configSaveStoresChosenConfig() {
        val id = placeWidget()
        val intent = Intent(context, WidgetConfigActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        ActivityScenario.launchActivityForResult<WidgetConfigActivity>(intent).use { scenario ->
            // The form scrolls; a click lands only on a node inside the window.
            composeRule.onNodeWithText("全部待办").performScrollTo().performClick()
            composeRule.onNodeWithText("浅色").performScrollTo().performClick()
            composeRule.onNodeWithText("保存").performClick()
            // The activity finishes once the save and the widget refresh are done.
            waitUntil { var finishing = false; scenario.onActivity { finishing = it.isFinishing }; finishing }
            assertEquals(WidgetConfig(WidgetScope.All, null, WidgetPalette.Light), store.load(id))
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
        }
    }
    @Test
    fun goalWidgetShowsOnlyThatGoalsPendingTasks() = runBlocking {
        val id = placeWidget()
        val goalId = database.goalDao().insert(GoalEntity(name = "考研"))
        database.goalDao().insert(GoalEntity(name = "英语"))
        store.save(id, WidgetConfig(WidgetScope.Goal, goalId))
        val mine = insert(task().copy(goalId = goalId))
        insert(task().copy(goalId = goalId + 1))
        insert(task())
        insert(task().copy(goalId = goalId, status = TaskStatus.Completed))
        val snapshot = WidgetTaskReader(context).read(id)
        assertEquals("考研", snapshot.title)
        assertEquals(listOf(mine.id), snapshot.tasks.map { it.id })
    }

    /** Opens MainActivity with a widget launch intent and waits for the editor's title. */
    private fun launchAndSee(intent: Intent, vararg texts: String) {
        ActivityScenario.launch<MainActivity>(intent).use {
            texts.forEach { text ->
                composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
            }
        }
    }

    @Test
    fun addButtonOpensNewTaskEditor() {
        val id = placeWidget()
        store.save(id, WidgetConfig(WidgetScope.Today))
        // As StudyTasksWidget builds the "＋" intent.
        launchAndSee(widgetLaunchIntent(context, id, "new_task", store.generation()), "新建任务")
    }

    @Test
    fun newTaskShortcutOpensTheEditor() {
        // The app shortcut's intent, as AppShortcuts builds it; it needs no widget.
        launchAndSee(Intent(context, MainActivity::class.java).putExtra(ExtraLaunchAction, LaunchActionNewTask), "新建任务")
    }

    @Test
    fun taskTitleOpensThatTasksEditor() {
        val id = placeWidget()
        store.save(id, WidgetConfig(WidgetScope.All))
        val task = insert(task(LocalDate.now().plusDays(3)).copy(title = "小组件任务"))
        // As StudyTasksWidget builds a row's intent.
        val intent = widgetLaunchIntent(context, id, "edit_task", store.generation())
            .putExtra("widget_task_id", task.id)
            .putExtra("widget_task_created_at", task.createdAt)
        launchAndSee(intent, "编辑任务", "小组件任务")
    }

    @Test
    fun databaseChangeWritesNewRevision() {
        val id = placeWidget()
        store.save(id, WidgetConfig(WidgetScope.Today))
        val glanceId = runBlocking { GlanceAppWidgetManager(context).getGlanceIdBy(id) }
        fun revision() = runBlocking {
            getAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId)[WidgetUpdateCoordinator.revisionKey]
        }
        // The coordinator is a process-wide object; drop an observer left on an earlier test's database.
        WidgetUpdateCoordinator.stop()
        WidgetUpdateCoordinator.reconcile(context)
        val before = revision()
        insert(task())
        waitUntil { revision().let { it != null && it != before } }
        assertNotEquals(before, revision())
    }
}
