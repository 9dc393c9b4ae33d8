/*
 * Saves a widget config on the IO dispatcher, after first snapshotting the old config so that a
 * failed save can be rolled back. Success calls onSaved. An error restores the snapshot and shows
 * a message, while cancellation restores it and rethrows. The busy flag is cleared on every path.
 */
package com.example.studyplanner.widget

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

suspend fun saveWidgetConfig(
    store: WidgetConfigStore,
    id: Int,
    onSaved: () -> Unit,
    activity: WidgetConfigActivity,
    config: WidgetConfig,
    messageState: MutableState<String>,
    busyState: MutableState<Boolean>
) {
    // Read before saving so rollback has the prior value; null means the widget had no config yet.
    val previous = store.load(id)
    try {
        withContext(Dispatchers.IO) { saveConfigAndRefresh(activity, id, config, store) }
        onSaved()
    } catch (e: CancellationException) {
        // Roll back to the previous config even though the caller is being cancelled
        withContext(NonCancellable + Dispatchers.IO) {
            restorePreviousConfigOnCancel(previous, store, id)
        }
        // Rethrown so the caller's coroutine still ends as cancelled.
        throw e
    } catch (e: Exception) {
        withContext(Dispatchers.IO) { restorePreviousConfigOnError(previous, store, id) }
        // A failed check in saveConfigTransaction lands here, so its message is shown; a null
        // message falls back to the default text.
        messageState.value = "保存失败：${e.message ?: "请重试"}"
    } finally {
        busyState.value = false
    }
}
