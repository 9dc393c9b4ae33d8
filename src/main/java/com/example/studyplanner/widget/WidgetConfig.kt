/*
 * Per-widget settings; defaults apply when none are stored.
 */
package com.example.studyplanner.widget

data class WidgetConfig(
    val scope: WidgetScope = WidgetScope.Today,
    val goalId: Long? = null,
    val palette: WidgetPalette = WidgetPalette.Dark,
)
