/*
 * Restores a question bank's progress from a file the user picked, and reports start, success or
 * failure through the shared message state.
 */
package com.example.studyplanner.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.example.studyplanner.data.backup.QuestionProgressTransfer
import com.example.studyplanner.data.local.AppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun restoreQuestionProgress(
    context: Context,
    uri: Uri,
    bankId: Long,
    transferMessage: MutableState<String>
) {
    transferMessage.value = "正在恢复题库进度..."
    runCatching {
        withContext(Dispatchers.IO) {
            // openInputStream can return null, and error() then throws, so that message reaches
            // onFailure.
            val inputStream = context.contentResolver.openInputStream(uri)
                ?: error("无法读取所选文件")
            // use closes the stream even if restore throws.
            inputStream.use { QuestionProgressTransfer.restore(AppDatabase.getInstance(context), bankId, it) }
        }
    }.onSuccess {
        transferMessage.value = "题库进度已恢复。"
    }.onFailure { error ->
        transferMessage.value = "进度恢复失败：${error.message ?: "未知错误"}"
    }
}
