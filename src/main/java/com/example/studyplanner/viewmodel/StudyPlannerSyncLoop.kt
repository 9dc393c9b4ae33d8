/*
 * Schedules the daily summary, syncs check-in tasks for the stored date, then checks every minute
 * and, when the system date has changed, syncs tasks for the new date.
 */
package com.example.studyplanner.viewmodel

import android.app.Application
import com.example.studyplanner.StudyReminder
import java.time.LocalDate
import kotlinx.coroutines.delay

/**
 * 安排每日汇总提醒，并每分钟检查日期变化以同步打卡任务的协程循环。
 */
suspend fun studyPlannerSyncLoop(application: Application, model: StudyPlannerViewModel) {
    StudyReminder.scheduleDailySummary(application)
    model.repository.syncCheckInTasks(model.currentDate.value)
    while (true) {
        delay(60_000)
        val latest = LocalDate.now()
        if (latest != model.currentDate.value) {
            model.repository.syncCheckInTasks(latest)
            // Stored after the sync, so later checks compare against the new date and each date
            // change triggers a single sync.
            model.currentDate.value = latest
        }
    }
}
