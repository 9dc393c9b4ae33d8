/*
 * Maps each assistant operation to the URL path segment it posts to.
 */
package com.example.studyplanner.data.assistant

enum class AssistantOperation(val path: String) { Bank("bank"), Goal("goal"), Task("task") }
