/*
 * Shows each collected UiEvent.Message as a snackbar.
 */
package com.example.studyplanner.ui

import androidx.compose.material3.SnackbarHostState
import com.example.studyplanner.viewmodel.UiEvent
import kotlinx.coroutines.flow.FlowCollector

internal class UiEventCollector(
    private val snackbarHostState: SnackbarHostState
) : FlowCollector<UiEvent> {
    /**
     * showSnackbar suspends until dismissed, so the next event is not handled until the current
     * snackbar closes.
     */
    override suspend fun emit(value: UiEvent) {
        when (value) {
            is UiEvent.Message -> snackbarHostState.showSnackbar(value.message)
        }
    }
}
