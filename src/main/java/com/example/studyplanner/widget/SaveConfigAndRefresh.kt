/*
 * Commits one widget config inside a Room transaction. Only once that returns does it read the
 * widget's tasks, reconcile widgets and refresh this widget.
 */
package com.example.studyplanner.widget

import androidx.room.withTransaction
import com.example.studyplanner.data.local.AppDatabase

suspend fun saveConfigAndRefresh(
    activity: WidgetConfigActivity,
    id: Int,
    config: WidgetConfig,
    store: WidgetConfigStore
) {
    val database = AppDatabase.getInstance(activity.applicationContext)
    database.withTransaction { saveConfigTransaction(activity, id, config, store, database) }
    // An exception from the transaction propagates before this line, so a failed save never
    // reaches the refresh steps.
    WidgetTaskReader(activity.applicationContext).read(id)
    WidgetUpdateCoordinator.reconcile(activity.applicationContext)
    WidgetUpdateCoordinator.refresh(activity.applicationContext, id)
}
