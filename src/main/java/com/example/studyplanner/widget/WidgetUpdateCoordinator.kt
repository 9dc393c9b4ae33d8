package com.example.studyplanner.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.util.Log
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import com.example.studyplanner.data.local.AppDatabase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Watches the database while any widget is placed and pushes new content to the widgets.
 */
object WidgetUpdateCoordinator {
    val revisionKey = stringPreferencesKey("revision")

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var appContext: Context? = null
    private var observer: StudyTasksObserver? = null
    private var observedDatabase: AppDatabase? = null

    fun widgetIds(context: Context): IntArray =
        AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, StudyTasksWidgetReceiver::class.java))

    /**
     * The observer is kept exactly while at least one widget exists.
     */
    @Synchronized
    fun reconcile(context: Context) {
        appContext = context.applicationContext
        if (widgetIds(context).isEmpty()) {
            stop()
            return
        }
        if (observer == null) {
            val database = AppDatabase.getInstance(context)
            // Goal names are widget titles, so goal changes refresh too.
            observer = StudyTasksObserver("goals").also { database.invalidationTracker.addObserver(it) }
            observedDatabase = database
        }
    }

    @Synchronized
    fun stop() {
        observer?.let { observedDatabase?.invalidationTracker?.removeObserver(it) }
        observer = null
        observedDatabase = null
    }

    /**
     * Fire-and-forget refresh of every widget, for callers without a coroutine.
     */
    fun requestRefresh() {
        val context = appContext ?: return
        scope.launch {
            try {
                refreshAll(context)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.w("StudyWidget", "Refresh failed", error)
            }
        }
    }

    suspend fun refreshAll(context: Context) {
        widgetIds(context).forEach { refresh(context, it) }
    }

    suspend fun refresh(context: Context, id: Int) {
        val glanceId = GlanceAppWidgetManager(context).getGlanceIdBy(id)
        // A new revision changes the widget's state, so its content reads the tasks again.
        updateAppWidgetState(context, glanceId) { writeNewRevision(it) }
        StudyTasksWidget().update(context, glanceId)
    }
}
