package com.example.studyplanner.widget

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.provideContent
import androidx.glance.currentState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class StudyTasksWidget : GlanceAppWidget() {
    override val sizeMode = SizeMode.Exact

    override suspend fun provideGlance(context: Context, id: GlanceId) {
        val appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(id)
        provideContent {
            val state = currentState<Preferences>()
            val revision = state[WidgetUpdateCoordinator.revisionKey]
            // Keyed on revision, so changing that preference value reruns the read. The snapshot
            // stays null until the first read finishes.
            val snapshot by produceState<WidgetSnapshot?>(initialValue = null, revision) {
                value = try {
                    withContext(Dispatchers.IO) {
                        WidgetTaskReader(context).read(appWidgetId)
                    }
                } catch (error: CancellationException) {
                    // Cancellation must propagate. Otherwise leaving composition would show the
                    // failure snapshot instead of stopping the coroutine.
                    throw error
                } catch (_: Exception) {
                    WidgetSnapshot("学习待办", null, "读取失败，点击标题进入配置页重试", null, false)
                }
            }
            // A widget with no saved config renders with WidgetConfig defaults.
            val config = WidgetConfigStore(context).load(appWidgetId) ?: WidgetConfig()
            WidgetContent(appWidgetId, config, snapshot)
        }
    }
}
