/*
 * Validates one widget config and then saves it. Each failed check throws IllegalStateException
 * carrying a message that the caller shows to the user.
 */
package com.example.studyplanner.widget

import com.example.studyplanner.data.local.AppDatabase

suspend fun saveConfigTransaction(
    activity: WidgetConfigActivity,
    id: Int,
    config: WidgetConfig,
    store: WidgetConfigStore,
    database: AppDatabase
) {
    val context = activity.applicationContext
    check(id in WidgetUpdateCoordinator.widgetIds(context)) { "小组件已被移除" }
    // A goal-scoped widget needs a goal that still exists
    if (config.scope == WidgetScope.Goal) {
        // A null goalId skips the lookup and fails the same way as a deleted goal.
        check(config.goalId?.let { database.goalDao().getById(it) } != null) { "目标已不存在，请重新选择" }
    }
    store.save(id, config)
}
