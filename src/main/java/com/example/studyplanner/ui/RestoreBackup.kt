/*
 * Restores app data from a chosen Uri on the IO dispatcher, then clears the in-progress, preview
 * and pending-Uri state and reports the outcome in a snackbar.
 */
package com.example.studyplanner.ui

import android.app.Activity
import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.example.studyplanner.data.backup.AppBackupManager
import com.example.studyplanner.data.backup.BackupPreview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreBackup(
    context: Context,
    uri: Uri,
    manager: AppBackupManager,
    backupRestoreInProgress: MutableState<Boolean>,
    backupPreview: MutableState<BackupPreview?>,
    pendingBackupUri: MutableState<Uri?>,
    snackbarHostState: SnackbarHostState
) {
    // runCatching turns an unreadable file or a failing restore into a failure result, so the
    // state reset below still runs.
    val result = runCatching {
        withContext(Dispatchers.IO) {
            val input = context.contentResolver.openInputStream(uri)
                ?: error("无法读取所选文件")
            input.use { manager.restore(it) }
        }
    }

    backupRestoreInProgress.value = false
    backupPreview.value = null
    pendingBackupUri.value = null

    result.onSuccess {
        // showSnackbar suspends until the snackbar is dismissed, so recreating the Activity, when
        // the context is one, waits for it.
        snackbarHostState.showSnackbar("备份恢复完成，正在重新载入应用")
        (context as? Activity)?.recreate()
    }.onFailure { error ->
        snackbarHostState.showSnackbar("备份恢复失败，原数据已保留：${error.message ?: "未知错误"}")
    }
}
