package com.example.studyplanner

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

private const val PomodoroRequestCode = 1_145_129_293

/**
 * The alarm that rings when a running 番茄钟 countdown reaches zero.
 */
object PomodoroAlarm {
    /**
     * Arms the alarm at the end of a running Pomodoro state. Any other state (paused, finished,
     * Unlimited) has no end to ring at, so the armed alarm is cleared instead.
     */
    fun start(context: Context, state: FocusTimerState) {
        val operation = operation(context, state.taskTitle)
        if (state.mode != FocusTimerMode.Pomodoro || !state.isRunning || state.remainingSeconds <= 0) {
            context.getSystemService(AlarmManager::class.java).cancel(operation)
            return
        }
        scheduleWakeupAlarm(context, state.runningSinceMillis + state.remainingSeconds * 1000L, operation)
    }

    /**
     * Ends the focus session: the alarm is cleared and the stored timer removed.
     */
    fun stop(context: Context) {
        context.getSystemService(AlarmManager::class.java).cancel(operation(context, null))
        FocusTimerStore.clear(context)
    }

    private fun operation(context: Context, title: String?): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            PomodoroRequestCode,
            Intent(context, PomodoroAlarmReceiver::class.java).putExtra(ExtraTitle, title),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
}

class PomodoroAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra(ExtraTitle).orEmpty()
        // Like the task reminders: the task's title, then what happened.
        StudyReminder.show(context, PomodoroRequestCode, title.ifBlank { "番茄钟" }, "番茄钟结束，专注时间到了")
    }
}
