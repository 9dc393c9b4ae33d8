/*
 * Checks a picked backup on the IO dispatcher. If the check passes, it stores the URI and the
 * preview in the caller's state so the UI can ask for confirmation. Any thrown error is shown in a
 * snackbar instead, and neither state is changed.
 */
package com.example.studyplanner.ui

import android.content.Context
import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.example.studyplanner.data.backup.AppBackupManager
import com.example.studyplanner.data.backup.BackupPreview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importBackupFlow(
    context: Context,
    uri: Uri,
    backupManager: AppBackupManager,
    pendingBackupUri: MutableState<Uri?>,
    backupPreview: MutableState<BackupPreview?>,
    snackbarHostState: SnackbarHostState
) {
    val validationResult = runCatching {
        // Moves the preview work off the caller's thread; the snackbar call below runs back on the
        // original context.
        withContext(Dispatchers.IO) {
            importBackupPreview(context, uri, backupManager)
        }
    }
    validationResult.getOrNull()?.let { preview ->
        pendingBackupUri.value = uri
        backupPreview.value = preview
    }
    validationResult.exceptionOrNull()?.let { throwable ->
        snackbarHostState.showSnackbar(
            message = "备份校验失败：${throwable.message ?: "未知错误"}"
        )
    }
}
