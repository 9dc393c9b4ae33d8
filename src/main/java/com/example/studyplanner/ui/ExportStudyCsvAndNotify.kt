/*
 * Streams study records as CSV into a document the user picked, doing the I/O off the main thread,
 * then reports the result in a snackbar.
 */
package com.example.studyplanner.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import com.example.studyplanner.data.backup.AppBackupManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportStudyCsvAndNotify(
    snackbarHostState: SnackbarHostState,
    context: Context,
    uri: Uri,
    manager: AppBackupManager
) {
    val result = runCatching {
        withContext(Dispatchers.IO) {
            // Mode "w" opens the document for writing, use closes the stream even if
            // exportStudyCsv throws, and a null stream becomes an exception that is reported as a
            // failure.
            context.contentResolver.openOutputStream(uri, "w")?.use { rawOutput ->
                manager.exportStudyCsv(rawOutput)
            } ?: throw IllegalStateException("无法写入所选文件")
        }
    }
    snackbarHostState.showSnackbar(
        result.fold(
            onSuccess = { "学习记录 CSV 已导出" },
            onFailure = { "CSV 导出失败：${it.message ?: "未知错误"}" }
        )
    )
}
