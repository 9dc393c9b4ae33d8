package com.example.studyplanner.viewmodel

/**
 * One-off messages for the screen; the shell shows each Message as a snackbar.
 */
sealed interface UiEvent {
    data class Message(val message: String) : UiEvent
}
