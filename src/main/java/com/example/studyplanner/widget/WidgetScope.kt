/*
 * Three choices for which pending tasks a widget lists, each with a label.
 */
package com.example.studyplanner.widget

enum class WidgetScope(val label: String) { Today("仅今日"), All("全部待办"), Goal("指定目标") }
