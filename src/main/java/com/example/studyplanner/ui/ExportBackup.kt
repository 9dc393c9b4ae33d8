/*
 * Writes an app backup, tagged with AppVersionLabel, to the user-chosen Uri.
 */
package com.example.studyplanner.ui

import android.content.Context
import android.net.Uri
import com.example.studyplanner.data.backup.AppBackupManager

internal suspend fun exportBackup(context: Context, uri: Uri, manager: AppBackupManager) {
    // A null stream throws; use then closes the stream even when export fails.
    val output = context.contentResolver.openOutputStream(uri, "w")
        ?: error("无法写入所选文件")
    output.use { stream ->
        manager.export(stream, AppVersionLabel)
    }
}
