/*
 * Robolectric tests for StudyReminder task and daily-summary alarms, PomodoroAlarm, and the view
 * model cancelling alarms when a task is deleted or completed. Alarms and notifications are
 * checked through shadows of AlarmManager and NotificationManager, and fire sends an alarm's
 * PendingIntent, then drains the main looper so the broadcast is handled. Each test builds a fresh
 * in-memory database and writes it into AppDatabase's private static instance field by reflection;
 * tearDown empties that field before closing, so no closed database is left there.
 */
package com.example.studyplanner

import android.app.AlarmManager
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.model.TaskStatus
import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Getters, so every access reads the shadow of the current system service.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))
    private lateinit var database: AppDatabase

    @Before
    fun setUp() {
        database = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).allowMainThreadQueries().build()
        // The receiver opens the app's shared database; point it at the in-memory one.
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, database)
    }

    @After
    fun tearDown() {
        AppDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        database.close()
    }

    /**
     * scheduledDate is today for every row built here, which is what the daily summary test relies
     * on when it counts today's tasks.
     */
    private fun task(id: Long, reminderAt: Long?, deadlineReminderAt: Long? = null) = StudyTaskEntity(
        id = id, goalId = null, title = "背单词", estimatedMinutes = 30, scheduledDate = LocalDate.now(),
        reminderAt = reminderAt, deadlineReminderAt = deadlineReminderAt,
    )

    private fun fire(alarm: ScheduledAlarm) {
        // The alarm must have been set with a PendingIntent; !! fails the test if it was not.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun taskReminderAlarmPostsNotificationWithTitle() {
        // One hour ahead, so the time is in the future; past times set no alarm, as
        // completedTaskOrPastTimeLeavesNoAlarm checks.
        val at = System.currentTimeMillis() + 3_600_000L
        StudyReminder.scheduleTask(context, task(7, at))

        val alarm = alarms.scheduledAlarms.single()
        assertEquals(at, alarm.triggerAtMs)
        fire(alarm)
        val posted = shadowOf(notifications.allNotifications.single())
        assertEquals("背单词", posted.contentTitle)
        assertEquals("计划任务可以开始了", posted.contentText)
        assertTrue(notifications.notificationChannels.any { it.id == "study_task_reminders" })
    }

    @Test
    fun cancelTaskRemovesBothAlarms() {
        val at = System.currentTimeMillis() + 3_600_000L
        StudyReminder.scheduleTask(context, task(7, at, at + 1_000L))
        StudyReminder.scheduleTask(context, task(8, at))
        // Task 7 has a reminder and a deadline reminder and task 8 only a reminder, giving 3
        // alarms.
        assertEquals(3, alarms.scheduledAlarms.size)

        StudyReminder.cancelTask(context, 7)
        // Only task 8's alarm at `at` remains; both of task 7's alarms, at `at` and `at` + 1000,
        // are gone.
        assertEquals(at, alarms.scheduledAlarms.single().triggerAtMs)
    }

    @Test
    fun completedTaskOrPastTimeLeavesNoAlarm() {
        val at = System.currentTimeMillis() + 3_600_000L
        StudyReminder.scheduleTask(context, task(7, at))
        // Rescheduling the same task as completed clears what was set.
        StudyReminder.scheduleTask(context, task(7, at).copy(status = TaskStatus.Completed))
        // One second in the past, so this task sets no alarm at all.
        StudyReminder.scheduleTask(context, task(8, System.currentTimeMillis() - 1_000L))
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun dailySummaryShowsTodaysPendingTasksAndReschedules() {
        runBlocking {
            val dao = database.studyTaskDao()
            // Five rows: only the first two are pending, unarchived and dated today, which gives 2
            // tasks and 30 + 15 = 45 minutes in the expected text; the completed, archived and
            // tomorrow rows are left out.
            dao.insert(task(0, null))
            dao.insert(task(0, null).copy(estimatedMinutes = 15))
            dao.insert(task(0, null).copy(status = TaskStatus.Completed))
            dao.insert(task(0, null).copy(isArchived = true))
            dao.insert(task(0, null).copy(scheduledDate = LocalDate.now().plusDays(1)))
        }
        StudyReminder.scheduleDailySummary(context)
        val alarm = alarms.scheduledAlarms.single()
        assertTrue(alarm.triggerAtMs > System.currentTimeMillis())

        fire(alarm)
        val deadline = System.currentTimeMillis() + 60_000L
        // The summary notification is posted after the receiver returns, so the test polls for up
        // to 60 s, draining the main looper every 20 ms.
        while (notifications.allNotifications.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val posted = shadowOf(notifications.allNotifications.single())
        assertEquals("今日学习计划", posted.contentTitle)
        assertEquals("今天有 2 个待完成任务，预计 45 分钟", posted.contentText)
        // The next summary replaces the fired one under the same request code.
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Test
    fun pomodoroAlarmFiresAtFocusEndAndStopClearsIt() {
        val now = System.currentTimeMillis()
        // The alarm is expected 1,200,000 ms after now, which is the 1200 value read as seconds.
        val state = FocusTimerState(3, "读论文", FocusTimerMode.Pomodoro, 1500, 1200, 300, now, true)
        FocusTimerStore.write(context, state)
        PomodoroAlarm.start(context, state)

        val alarm = alarms.scheduledAlarms.single()
        assertEquals(now + 1_200_000L, alarm.triggerAtMs)
        fire(alarm)
        val posted = shadowOf(notifications.allNotifications.single())
        assertEquals("读论文", posted.contentTitle)
        assertEquals("番茄钟结束，专注时间到了", posted.contentText)

        // The alarm is started again so stop is checked against a live alarm; stop must also
        // remove the stored timer state.
        PomodoroAlarm.start(context, state)
        PomodoroAlarm.stop(context)
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertNull(FocusTimerStore.read(context))
    }

    @Test
    fun deletingOrCompletingTaskInAppCancelsItsAlarm() {
        // The odd extra 12,345 ms makes it unlikely that these three times match any alarm the
        // view model sets for itself, so filtering on them isolates the tasks' alarms.
        val at = System.currentTimeMillis() + 3_600_000L + 12_345L
        // Each row is copied with the id the DAO returns, so the scheduled alarms and the later
        // delete and complete calls all use the stored row's id.
        val (kept, deleted, completed) = listOf(at, at + 1, at + 2).map { time ->
            val row = task(0, time)
            row.copy(id = runBlocking { database.studyTaskDao().insert(row) })
                .also { StudyReminder.scheduleTask(context, it) }
        }
        val store = ViewModelStore()
        // Not getInstance: that factory is static and may hold an earlier test's application.
        val viewModel = ViewModelProvider(store, ViewModelProvider.AndroidViewModelFactory(context))[StudyPlannerViewModel::class.java]
        try {
            viewModel.deleteTask(deleted)
            viewModel.completeTask(completed)
            // Only the view model's own alarms (the daily summary) may remain besides the kept task's.
            val mine = setOf(at, at + 1, at + 2)
            val deadline = System.currentTimeMillis() + 60_000L
            // Deleting and completing run asynchronously, so the loop waits, up to 60 s, until at
            // most one of the three reminder times is still scheduled.
            while (alarms.scheduledAlarms.count { it.triggerAtMs in mine } > 1 && System.currentTimeMillis() < deadline) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idle()
            }
            assertNull(runBlocking { database.studyTaskDao().getById(deleted.id) })
            assertEquals(TaskStatus.Completed, runBlocking { database.studyTaskDao().getById(completed.id) }?.status)
            // Comparing whole lists shows both that the kept task's alarm is still set and that
            // the other two are gone.
            assertEquals(listOf(kept.reminderAt), alarms.scheduledAlarms.map { it.triggerAtMs }.filter { it in mine })
        } finally {
            // Clearing the store calls the view model's onCleared, which cancels its
            // viewModelScope work.
            store.clear()
        }
    }
}
