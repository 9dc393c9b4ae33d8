/*
 * Status code and decoded body text of one assistant HTTP reply.
 */
package com.example.studyplanner.data.assistant

data class AssistantHttpResponse(val status: Int, val body: String)
