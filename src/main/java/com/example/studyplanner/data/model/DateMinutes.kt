package com.example.studyplanner.data.model

import java.time.LocalDate

/**
 * Study minutes summed for one local date.
 */
data class DateMinutes(
    val date: LocalDate,
    val minutes: Int
)
