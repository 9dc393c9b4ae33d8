/*
 * Maps gestures on a question folder row to two actions: a long press starts selection mode and a
 * tap opens the row's menu.
 */
package com.example.studyplanner.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * The caller owns menuExpanded, and this handler only ever sets it to true, so closing the menu
 * falls to other code.
 */
internal class QuestionFolderRowPointerInputHandler(
    private val onStartSelection: () -> Unit,
    private val menuExpanded: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onLongPress = { onStartSelection() },
            onTap = { menuExpanded.value = true }
        )
    }
}
