package com.example.studyplanner.data.model

import java.time.LocalDate

/**
 * One row of a per-date count query; dates without rows are absent, not zero.
 */
data class DateCount(
    val date: LocalDate,
    val count: Int
)
