/*
 * Outcome of generate: either a payload string or the names of missing inputs.
 */
package com.example.studyplanner.data.assistant

sealed interface AssistantResult {
    data class Ready(val payload: String) : AssistantResult
    data class NeedsInput(val missing: List<String>) : AssistantResult
}
