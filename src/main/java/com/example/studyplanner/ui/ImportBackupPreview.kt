/*
 * Reads the chosen document on the IO dispatcher and returns the preview that AppBackupManager
 * builds from it, leaving errors to the caller.
 */
package com.example.studyplanner.ui

import android.content.Context
import android.net.Uri
import com.example.studyplanner.data.backup.AppBackupManager
import com.example.studyplanner.data.backup.BackupPreview
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun importBackupPreview(
    context: Context,
    uri: Uri,
    manager: AppBackupManager
): BackupPreview =
    withContext(Dispatchers.IO) {
        // A null stream from the resolver becomes an exception, so the function never returns
        // without a preview.
        context.contentResolver.openInputStream(uri)?.use { rawInput ->
            manager.preview(rawInput)
        } ?: throw IllegalStateException("无法读取所选文件")
    }
