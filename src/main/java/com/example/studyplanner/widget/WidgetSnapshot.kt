/*
 * Render data for one widget; count is always tasks.size, so an empty snapshot reports zero.
 */
package com.example.studyplanner.widget

import com.example.studyplanner.data.model.StudyTaskEntity

data class WidgetSnapshot(
    val title: String,
    val tasks: List<StudyTaskEntity> = emptyList(),
    val message: String? = null,
    val generation: String = "",
    val canAdd: Boolean = true,
) { val count: Int get() = tasks.size }
