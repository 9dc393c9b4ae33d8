/*
 * Responds to boot, app-update, time-zone and locale broadcasts by calling
 * WidgetUpdateCoordinator.reconcile. If widget ids remain, it then refreshes all widgets on an IO
 * coroutine while goAsync holds the broadcast open. Refresh failures are logged, not rethrown.
 */
package com.example.studyplanner.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class WidgetSystemReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val monitored = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIMEZONE_CHANGED,
            Intent.ACTION_LOCALE_CHANGED,
        )
        // Any other action returns before any coordinator call.
        if (intent.action !in monitored) return
        WidgetUpdateCoordinator.reconcile(context)
        // Returning here skips goAsync and the coroutine when no widget ids exist.
        if (WidgetUpdateCoordinator.widgetIds(context).isEmpty()) return
        // Keep the receiver alive until the background refresh completes.
        val pending = goAsync()
        // finish sits in finally, so the pending result is released even when refreshAll throws.
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try { WidgetUpdateCoordinator.refreshAll(context.applicationContext) }
            catch (exception: Exception) { Log.w("StudyWidget", "System refresh deferred", exception) }
            finally { pending.finish() }
        }
    }
}
