/*
 * Connects StudyTasksWidget to the platform's widget broadcasts. It deletes the stored per-widget
 * config when a widget is deleted or restored, and keeps WidgetUpdateCoordinator in step by
 * reconciling after changes and stopping once the last widget is disabled.
 */
package com.example.studyplanner.widget

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class StudyTasksWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget = StudyTasksWidget()

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        WidgetUpdateCoordinator.reconcile(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Deleted ids drop their stored config before the coordinator reconciles.
        appWidgetIds.forEach { appWidgetId ->
            WidgetConfigStore(context).delete(appWidgetId)
        }
        super.onDeleted(context, appWidgetIds)
        WidgetUpdateCoordinator.reconcile(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        WidgetUpdateCoordinator.stop()
    }

    /**
     * Configs for both the old and new ids are removed, so restored widgets start from the
     * defaults and then get a refresh.
     */
    override fun onRestored(context: Context, oldWidgetIds: IntArray, newWidgetIds: IntArray) {
        (oldWidgetIds + newWidgetIds).forEach { appWidgetId ->
            WidgetConfigStore(context).delete(appWidgetId)
        }
        super.onRestored(context, oldWidgetIds, newWidgetIds)
        WidgetUpdateCoordinator.reconcile(context)
        WidgetUpdateCoordinator.requestRefresh()
    }
}
