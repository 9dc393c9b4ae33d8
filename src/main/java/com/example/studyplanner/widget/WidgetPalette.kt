/*
 * Two widget color palettes, each carrying a Chinese display label.
 */
package com.example.studyplanner.widget

enum class WidgetPalette(val label: String) { Dark("深色"), Light("浅色") }
