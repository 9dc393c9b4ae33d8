package com.example.studyplanner.widget

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.children
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.room.Room
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.example.studyplanner.ExtraLaunchAction
import com.example.studyplanner.LaunchActionNewTask
import com.example.studyplanner.MainActivity
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.data.model.GoalEntity
import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.model.TaskStatus
import java.time.Duration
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    companion object {
        private var nextWidgetId = 21
    }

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
        // Glance keeps its sessions by widget id for the whole run, so each test places a new id.
        val id = nextWidgetId++
        val provider = ComponentName(context, StudyTasksWidgetReceiver::class.java)
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        manager.addInstalledProvider(AppWidgetProviderInfo().apply { this.provider = provider })
        manager.bindAppWidgetId(id, provider)
        // A launcher's host view takes each update whole; a reapplied view would keep its old list.
        manager.setAlwaysRecreateViewsDuringUpdate(true)
        return id
    }

    private fun insert(task: StudyTaskEntity): StudyTaskEntity = runBlocking {
        task.copy(id = database.studyTaskDao().insert(task))
    }

    private fun task(date: LocalDate = LocalDate.now()) =
        StudyTaskEntity(goalId = null, title = "刷题", estimatedMinutes = 20, scheduledDate = date)

    private fun waitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000L
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            // Glance's session waits on the main looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
        assertTrue(condition())
    }

    /** The widget as a launcher shows it: the RemoteViews handed to AppWidgetManager, applied and laid out. */
    private fun drawnWidget(id: Int): Sequence<View> {
        val root = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id) ?: return emptySequence()
        root.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
        root.layout(0, 0, 600, 800)
        fun View.withDescendants(): Sequence<View> =
            sequenceOf(this) + ((this as? ViewGroup)?.children?.flatMap { it.withDescendants() } ?: emptySequence())
        return root.withDescendants()
    }

    private fun drawnTexts(id: Int) = drawnWidget(id).mapNotNull { (it as? TextView)?.text?.toString() }.toList()

    /** Refreshes the placed widgets as a restore does and waits until the widget is drawn with the given text. */
    private fun drawWith(id: Int, text: String) {
        WidgetUpdateCoordinator.stop()
        WidgetUpdateCoordinator.reconcile(context)
        WidgetUpdateCoordinator.requestRefresh()
        waitUntil { text in drawnTexts(id) }
    }

    /**
     * Taps a drawn view as a launcher does. A list row's tap goes through Glance's trampoline
     * activity, which is run too. Returns the activity intent that the tap leads to, if any.
     */
    private fun tap(id: Int, matches: (View) -> Boolean): Intent? {
        var view: View? = null
        waitUntil { drawnWidget(id).firstOrNull(matches).also { view = it } != null }
        generateSequence(view!!) { it.parent as? View }.first { it.isClickable }.performClick()
        val started = shadowOf(context).nextStartedActivity
        if (started?.component?.className?.startsWith("androidx.glance") != true) return started
        @Suppress("UNCHECKED_CAST")
        Robolectric.buildActivity(Class.forName(started.component!!.className) as Class<Activity>, started).setup()
        return shadowOf(context).nextStartedActivity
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
    fun drawnTodayWidgetListsTasksAndTickCompletesOne() {
        val id = placeWidget()
        store.save(id, WidgetConfig(WidgetScope.Today))
        val task = insert(task())
        insert(task(LocalDate.now().plusDays(1)).copy(title = "明天再做"))
        drawWith(id, "刷题")
        assertTrue("今日待办" in drawnTexts(id))
        assertFalse("明天再做" in drawnTexts(id))

        tap(id) { it.contentDescription == "完成 刷题，记录 20 分钟" }
        waitUntil { runBlocking { database.studyTaskDao().getById(task.id) }?.status == TaskStatus.Completed }
        // The redrawn widget no longer lists it.
        waitUntil { "刷题" !in drawnTexts(id) }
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
        insert(task().copy(goalId = goalId, title = "数学"))
        insert(task().copy(goalId = goalId + 1, title = "单词"))
        insert(task())
        insert(task().copy(goalId = goalId, title = "已完成", status = TaskStatus.Completed))
        drawWith(id, "数学")
        val texts = drawnTexts(id)
        assertTrue("考研" in texts)
        assertFalse(listOf("单词", "刷题", "已完成").any { it in texts })
    }

    /** Opens MainActivity with the given intent and waits for each of [texts]. */
    private fun launchAndSee(intent: Intent, vararg texts: String) {
        ActivityScenario.launch<MainActivity>(intent).use {
            texts.forEach { text ->
                composeRule.waitUntil(60_000) { composeRule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
            }
        }
    }

    @Test
    fun drawnAddButtonOpensNewTaskEditor() {
        val id = placeWidget()
        store.save(id, WidgetConfig(WidgetScope.Today))
        drawWith(id, "＋")
        launchAndSee(tap(id) { it.contentDescription == "新建学习任务" }!!, "新建任务")
    }

    @Test
    fun newTaskShortcutOpensTheEditor() {
        // The app shortcut's intent, as AppShortcuts builds it; it needs no widget.
        launchAndSee(Intent(context, MainActivity::class.java).putExtra(ExtraLaunchAction, LaunchActionNewTask), "新建任务")
    }

    @Test
    fun drawnTaskTitleOpensThatTasksEditor() {
        val id = placeWidget()
        store.save(id, WidgetConfig(WidgetScope.All))
        insert(task(LocalDate.now().plusDays(3)).copy(title = "小组件任务"))
        drawWith(id, "小组件任务")
        launchAndSee(tap(id) { (it as? TextView)?.text?.toString() == "小组件任务" }!!, "编辑任务", "小组件任务")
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
