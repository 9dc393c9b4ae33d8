/*
 * A Glance click callback for a widget's task checkbox that turns the click into a one-time
 * WorkManager job and returns without touching the database itself. The job carries the platform
 * widget id plus the task id, creation time and generation taken from the action parameters.
 */
package com.example.studyplanner.widget

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.ActionCallback
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf

/**
 * The task checkbox: completion runs in CompleteWidgetTaskWorker, which checks the widget is
 * still current.
 */
class CompleteWidgetTaskAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // A missing taskId or createdAt is sent as -1L, while generation is sent as whatever the
        // parameters hold.
        val request = OneTimeWorkRequestBuilder<CompleteWidgetTaskWorker>()
            .setInputData(
                workDataOf(
                    "widgetId" to GlanceAppWidgetManager(context).getAppWidgetId(glanceId),
                    "taskId" to (parameters[TaskIdKey] ?: -1L),
                    "createdAt" to (parameters[CreatedAtKey] ?: -1L),
                    "generation" to parameters[GenerationKey],
                )
            )
            .build()
        WorkManager.getInstance(context).enqueue(request)
    }
}
