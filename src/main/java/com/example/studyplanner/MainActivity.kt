/*
 * Hosts the Compose UI and turns the launch intent into either a widget request or a shortcut
 * launch action, held in Compose state and passed to StudyPlannerApp. When the UI reports the
 * request handled, both are cleared. A consumed flag, saved across recreation, keeps the same
 * intent from being handled again, and onNewIntent resets that flag for a fresh intent.
 */
package com.example.studyplanner

import android.content.Intent
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.example.studyplanner.ui.StudyPlannerApp
import com.example.studyplanner.widget.WidgetLaunchRequest

class MainActivity : ComponentActivity() {
    private var launchAction by mutableStateOf<String?>(null)
    private var widgetRequest by mutableStateOf<WidgetLaunchRequest?>(null)
    private var launchConsumed = false

    private fun readLaunchIntent(intent: Intent) {
        launchConsumed = false
        widgetRequest = WidgetLaunchRequest.from(intent)
        // A widget request takes precedence; the shortcut extra is read only when there is none.
        launchAction = if (widgetRequest == null) {
            intent.getStringExtra(ExtraLaunchAction)
        } else {
            null
        }
        if (launchAction == LaunchActionNewTask) {
            AppShortcuts.reportNewTaskUsed(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        launchConsumed = savedInstanceState?.getBoolean("launch_consumed") ?: false
        if (!launchConsumed) readLaunchIntent(intent)
        AppShortcuts.configure(this)
        setContent {
            StudyPlannerApp(
                launchAction = launchAction,
                widgetRequest = widgetRequest,
                onWidgetRequestHandled = {
                    launchConsumed = true
                    launchAction = null
                    widgetRequest = null
                    WidgetLaunchRequest.clear(intent)
                }
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The handled callback clears whatever getIntent() returns at the time it runs, so the new
        // intent must be set here first.
        setIntent(intent)
        readLaunchIntent(intent)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("launch_consumed", launchConsumed)
        super.onSaveInstanceState(outState)
    }
}
