/*
 * Runs the backup export on the IO dispatcher, then shows one snackbar that reports either success
 * or the failure's message.
 */
package com.example.studyplanner.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import com.example.studyplanner.data.backup.AppBackupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportBackupAndNotify(
    snackbarHostState: SnackbarHostState,
    context: Context,
    uri: Uri,
    manager: AppBackupManager
) {
    val result = runCatching {
        withContext(Dispatchers.IO) {
            exportBackup(context, uri, manager)
        }
    }
    // The snackbar is shown only after the IO work has finished, and a failure with no message
    // falls back to a fixed text.
    snackbarHostState.showSnackbar(
        result.fold(
            onSuccess = { "备份已导出" },
            onFailure = { "备份导出失败：${it.message ?: "未知错误"}" }
        )
    )
}
