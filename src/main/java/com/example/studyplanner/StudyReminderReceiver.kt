/*
 * Handles reminder broadcasts and turns them into notifications through StudyReminder. A
 * daily-kind intent does its work off the main thread: it syncs check-in tasks for today, counts
 * today's pending, unarchived tasks and their estimated minutes, posts one summary if any exist,
 * then schedules the next daily summary. Any other intent posts a single task reminder built from
 * the id and title extras.
 */
package com.example.studyplanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.data.model.TaskStatus
import com.example.studyplanner.data.repository.StudyRepository
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal const val ExtraKind = "kind"
internal const val ExtraTaskId = "task_id"
internal const val ExtraTitle = "title"
internal const val KindDeadline = "deadline"
internal const val KindPlan = "plan"
internal const val KindDaily = "daily"
internal const val ReminderChannelId = "study_task_reminders"
/**
 * Used as the id of the daily summary notification, whereas task reminders use the hash of their
 * task id.
 */
internal const val DailyRequestCode = 1_145_129_292

class StudyReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getStringExtra(ExtraKind) == KindDaily) {
            // goAsync keeps the broadcast alive after onReceive returns, until finish is called,
            // so the database work can complete on the IO dispatcher.
            val result = goAsync()
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val db = AppDatabase.getInstance(context)
                    StudyRepository.create(db).syncCheckInTasks(LocalDate.now())
                    val pending = db.studyTaskDao()
                        .getTasksForDate(LocalDate.now())
                        .filter { t -> t.status == TaskStatus.Pending && !t.isArchived }
                    if (pending.isNotEmpty()) {
                        StudyReminder.show(
                            context,
                            DailyRequestCode,
                            "今日学习计划",
                            "今天有 ${pending.size} 个待完成任务，预计 ${pending.sumOf { it.estimatedMinutes }} 分钟",
                        )
                    }
                } finally {
                    // Runs in finally, so the next summary is scheduled and the broadcast released
                    // even when syncing or querying throws.
                    StudyReminder.scheduleDailySummary(context)
                    result.finish()
                }
            }
            return
        }
        val taskId = intent.getLongExtra(ExtraTaskId, 0L)
        val title = intent.getStringExtra(ExtraTitle).orEmpty()
        val kind = intent.getStringExtra(ExtraKind)
        val text = if (kind == KindDeadline) "任务截止日期临近" else "计划任务可以开始了"
        // A missing id extra gives 0, and Long.hashCode folds the id to an Int, so id 5 gives
        // notification id 5. A blank or absent title falls back to a generic title, and any kind
        // other than deadline gets the plan text.
        StudyReminder.show(context, taskId.hashCode(), title.ifBlank { "学习提醒" }, text)
    }
}
