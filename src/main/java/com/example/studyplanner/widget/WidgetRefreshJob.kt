/*
 * Refreshes one widget from the config screen by reading its tasks and asking the coordinator to
 * redraw on the IO dispatcher, then reports the result through message.
 */
package com.example.studyplanner.widget

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class WidgetRefreshJob(
    private val activity: WidgetConfigActivity,
    private val id: Int,
    private val message: MutableState<String>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        try {
            withContext(Dispatchers.IO) {
                val context = activity.applicationContext
                WidgetTaskReader(context).read(id)
                WidgetUpdateCoordinator.refresh(context, id)
            }
            message.value = "已请求刷新桌面（使用当前已保存的配置）"
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine still cancels, while busy is cleared by
            // finally on every path.
            throw error
        } catch (_: Exception) {
            message.value = "刷新失败，请重试"
        } finally {
            busy.value = false
        }
    }
}
