/*
 * Builds a WidgetSnapshot for one widget id from its saved configuration and the database, all
 * inside one Room transaction. A missing config or goal returns early with canAdd false. Otherwise
 * today's check-in tasks are synced, pending tasks are filtered by selectWidgetTasks, and a
 * scope-specific message is chosen when nothing is left.
 */
package com.example.studyplanner.widget

import android.content.Context
import androidx.room.withTransaction
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.data.repository.StudyRepository
import java.time.LocalDate

class WidgetTaskReader(
    private val context: Context
) {
    suspend fun read(id: Int): WidgetSnapshot {
        val store = WidgetConfigStore(context)
        val database = AppDatabase.getInstance(context)
        return database.withTransaction {
            // With no saved config the snapshot leaves generation at its default and shows a
            // prompt to configure the widget.
            val config = store.load(id) ?: return@withTransaction WidgetSnapshot(
                title = "学习待办",
                message = "请点击标题配置小组件",
                canAdd = false
            )
            val today = LocalDate.now()
            // Syncing runs before pending tasks are read, so today's check-in tasks appear in the
            // same read.
            StudyRepository.create(database).syncCheckInTasks(today)
            val generation = store.generation()
            val title = when (config.scope) {
                // A null goalId and a deleted goal both lead to the rebind snapshot.
                WidgetScope.Goal -> config.goalId
                    ?.let { database.goalDao().getById(it)?.name }
                    ?: return@withTransaction WidgetSnapshot(
                        title = "重新选择目标",
                        message = "目标已不存在或需要重新绑定，点击标题选择",
                        generation = generation,
                        canAdd = false
                    )
                WidgetScope.Today -> "今日待办"
                WidgetScope.All -> "全部待办"
            }
            val tasks = selectWidgetTasks(
                database.studyTaskDao().getPendingTasks(),
                config,
                today
            )
            WidgetSnapshot(
                title = title,
                tasks = tasks,
                message = when {
                    // Any task clears the message; an empty All scope falls to the generic text.
                    tasks.isNotEmpty() -> null
                    config.scope == WidgetScope.Goal -> "这个目标暂无待办"
                    config.scope == WidgetScope.Today -> "今天暂无待办"
                    else -> "当前没有待办任务"
                },
                generation = generation
            )
        }
    }
}
