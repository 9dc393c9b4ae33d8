/*
 * Checks a widget launch request against the current widget configuration and the database, then
 * returns the task to edit, or null for a new task. Every check and lookup runs inside one Room
 * transaction. Any mismatch throws IllegalStateException carrying a user-facing message instead of
 * returning.
 */
package com.example.studyplanner.ui

import android.content.Context
import androidx.room.withTransaction
import com.example.studyplanner.LaunchActionNewTask
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.widget.WidgetConfigStore
import com.example.studyplanner.widget.WidgetLaunchRequest
import com.example.studyplanner.widget.WidgetUpdateCoordinator

suspend fun loadWidgetTask(
    database: AppDatabase,
    context: Context,
    request: WidgetLaunchRequest
): StudyTaskEntity? {
    return database.withTransaction {
        val store = WidgetConfigStore(context)
        // Rejects stale requests when the store's generation has changed, the widget's saved
        // config is gone, or the id is no longer among the active widgets.
        check(
            store.generation() == request.generation &&
                store.load(request.widgetId) != null &&
                request.widgetId in WidgetUpdateCoordinator.widgetIds(context)
        ) { "小组件数据已变化，请刷新后重试" }
        when (request.action) {
            "edit_task" -> {
                // A missing taskId yields null, which fails the check below.
                val task = request.taskId?.let { database.studyTaskDao().getById(it) }
                // The task must still exist and be the same instance the widget was configured with
                check(task != null && request.createdAt != null && task.createdAt == request.createdAt) {
                    "任务不存在或已被替换"
                }
                task
            }
            // An optional goalId must still resolve to a goal; null signals that no existing task
            // is being edited.
            LaunchActionNewTask -> {
                val goalId = request.goalId
                if (goalId != null) {
                    checkNotNull(database.goalDao().getById(goalId)) { "目标已不存在，请重新配置" }
                }
                null
            }
            else -> error("不支持的小组件操作")
        }
    }
}
