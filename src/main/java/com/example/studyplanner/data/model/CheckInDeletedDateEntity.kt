package com.example.studyplanner.data.model

import java.time.LocalDate

/**
 * A date on which a check-in template's instance was deleted, so it is not generated again.
 */
data class CheckInDeletedDateEntity(
    val templateId: Long,
    val date: LocalDate
)
