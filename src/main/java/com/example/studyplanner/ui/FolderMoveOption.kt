/*
 * Holds a folder id with the label shown for that option.
 */
package com.example.studyplanner.ui

data class FolderMoveOption(
    val id: Long,
    val label: String
)
