/*
 * Three filter values, each paired with a fixed label string.
 */
package com.example.studyplanner.ui

internal enum class OverviewFilter(val label: String) {
    Unfinished("未完成"),
    All("全部"),
    Archived("已归档")
}
