package com.example.studyplanner

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build

/**
 * Below Android 12 exact alarms need no grant, so this is true there; from S on, AlarmManager
 * reports whether they are currently allowed.
 */
fun canScheduleExactUserAlarms(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
        context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()

/**
 * The exact call below runs only after canScheduleExactUserAlarms returns true.
 */
@SuppressLint("ScheduleExactAlarm")
fun scheduleWakeupAlarm(
    context: Context,
    triggerAtMillis: Long,
    operation: PendingIntent
) {
    val alarmManager = context.getSystemService(AlarmManager::class.java)
    if (canScheduleExactUserAlarms(context)) {
        alarmManager.setExactAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAtMillis,
            operation
        )
    } else {
        // Exact alarms are not permitted on this device; fall back to an
        // inexact wakeup alarm that may still fire while idle.
        alarmManager.setAndAllowWhileIdle(
            AlarmManager.RTC_WAKEUP,
            triggerAtMillis,
            operation
        )
    }
}
