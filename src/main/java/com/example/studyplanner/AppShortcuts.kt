/*
 * Publishes a single dynamic launcher shortcut that opens MainActivity with a launch-action extra,
 * and reports that shortcut's use to the launcher. The shortcut ID and the extra value share one
 * constant, so both calls refer to the same entry.
 */
package com.example.studyplanner

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon

const val ExtraLaunchAction = "launch_action"
const val LaunchActionNewTask = "new_task"

object AppShortcuts {
    fun configure(context: Context) {
        val shortcutManager = context.getSystemService(ShortcutManager::class.java)
        val newTask = ShortcutInfo.Builder(context, LaunchActionNewTask)
            .setShortLabel("新建学习任务")
            .setLongLabel("快速新建学习任务")
            .setIcon(Icon.createWithResource(context, android.R.drawable.ic_input_add))
            .setIntent(
                Intent(context, MainActivity::class.java)
                    .setAction(Intent.ACTION_VIEW)
                    .putExtra(ExtraLaunchAction, LaunchActionNewTask)
            )
            .build()
        // Assigning the list replaces every dynamic shortcut, so repeated calls leave exactly this
        // one.
        shortcutManager.dynamicShortcuts = listOf(newTask)
    }

    fun reportNewTaskUsed(context: Context) {
        context.getSystemService(ShortcutManager::class.java)
            .reportShortcutUsed(LaunchActionNewTask)
    }
}
