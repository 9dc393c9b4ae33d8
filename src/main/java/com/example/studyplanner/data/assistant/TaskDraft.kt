package com.example.studyplanner.data.assistant

import java.time.LocalDate

/** 自然语言解析得到的任务草案 */
data class TaskDraft(
    val title: String,
    val estimatedMinutes: Int? = null,
    val scheduledDate: LocalDate? = null,
    val deadline: LocalDate? = null,
    val priority: Int? = null,
    val goalName: String? = null,
)
