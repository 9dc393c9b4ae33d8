/*
 * Carries a widget click's data through an Intent's extras. from rebuilds a request only when the
 * generation extra is present. clear removes every extra that from reads, so a reused intent
 * afterwards yields null.
 */
package com.example.studyplanner.widget

import android.content.Intent
import com.example.studyplanner.ExtraLaunchAction
import java.util.UUID

data class WidgetLaunchRequest(
    val action: String,
    val taskId: Long?,
    val goalId: Long?,
    val createdAt: Long?,
    val generation: String,
    val widgetId: Int,
    val requestId: String = UUID.randomUUID().toString(),
) {
    companion object {
        const val ExtraTaskId = "widget_task_id"
        const val ExtraGoalId = "widget_goal_id"
        const val ExtraCreatedAt = "widget_task_created_at"
        const val ExtraGeneration = "widget_generation"
        const val ExtraWidgetId = "widget_id"

        fun from(intent: Intent): WidgetLaunchRequest? {
            val generation = intent.getStringExtra(ExtraGeneration) ?: return null
            return WidgetLaunchRequest(
                action = intent.getStringExtra(ExtraLaunchAction).orEmpty(),
                taskId = intent.getLongExtra(ExtraTaskId, -1).takeIf { it > 0 },
                goalId = intent.getLongExtra(ExtraGoalId, -1).takeIf { it > 0 },
                createdAt = intent.getLongExtra(ExtraCreatedAt, -1).takeIf { it >= 0 },
                generation = generation,
                widgetId = intent.getIntExtra(ExtraWidgetId, -1),
            )
        }

        fun clear(intent: Intent) {
            listOf(ExtraTaskId, ExtraGoalId, ExtraCreatedAt, ExtraGeneration, ExtraWidgetId, ExtraLaunchAction)
                .forEach { intent.removeExtra(it) }
        }
    }
}
