package com.example.studyplanner

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.model.TaskStatus
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId

/**
 * Task reminders and the daily summary, delivered as alarms to StudyReminderReceiver.
 */
object StudyReminder {
    private val DailySummaryTime = LocalTime.of(8, 0)

    @SuppressLint("MissingPermission")
    fun show(context: Context, id: Int, title: String, text: String) {
        val manager = NotificationManagerCompat.from(context)
        // Creating an existing channel again changes nothing, so every call can ensure it first.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(ReminderChannelId, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName("学习提醒")
                .build()
        )
        val open = PendingIntent.getActivity(
            context,
            id,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        manager.notify(
            id,
            NotificationCompat.Builder(context, ReminderChannelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build()
        )
    }

    /**
     * Sets the plan-day and deadline alarms from the task's reminder times. A task that is no
     * longer pending, or a time that is unset or past, clears that alarm instead.
     */
    fun scheduleTask(context: Context, task: StudyTaskEntity) {
        val active = task.status == TaskStatus.Pending && !task.isArchived
        setTaskAlarm(context, task, KindPlan, task.reminderAt.takeIf { active })
        setTaskAlarm(context, task, KindDeadline, task.deadlineReminderAt.takeIf { active })
    }

    fun cancelTask(context: Context, taskId: Long) {
        val alarmManager = context.getSystemService(AlarmManager::class.java)
        listOf(KindPlan, KindDeadline).forEach { kind ->
            alarmManager.cancel(taskOperation(context, taskId, kind, null))
        }
    }

    /**
     * The next 08:00 strictly after now, so the receiver's reschedule lands on the next day.
     */
    fun scheduleDailySummary(context: Context) {
        val now = LocalDateTime.now()
        val today = now.toLocalDate().atTime(DailySummaryTime)
        val next = if (today.isAfter(now)) today else today.plusDays(1)
        val operation = PendingIntent.getBroadcast(
            context,
            DailyRequestCode,
            Intent(context, StudyReminderReceiver::class.java).putExtra(ExtraKind, KindDaily),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        scheduleWakeupAlarm(context, next.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli(), operation)
    }

    private fun setTaskAlarm(context: Context, task: StudyTaskEntity, kind: String, triggerAt: Long?) {
        val operation = taskOperation(context, task.id, kind, task.title)
        // A past time would fire at once; it only clears an alarm set earlier.
        if (triggerAt == null || triggerAt <= System.currentTimeMillis()) {
            context.getSystemService(AlarmManager::class.java).cancel(operation)
        } else {
            scheduleWakeupAlarm(context, triggerAt, operation)
        }
    }

    // The data URI keeps one PendingIntent per task and kind; intent equality ignores extras.
    private fun taskOperation(context: Context, taskId: Long, kind: String, title: String?): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            taskId.hashCode(),
            Intent(context, StudyReminderReceiver::class.java)
                .setData(Uri.parse("studyplanner-reminder://$kind/$taskId"))
                .putExtra(ExtraKind, kind)
                .putExtra(ExtraTaskId, taskId)
                .putExtra(ExtraTitle, title),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
}
