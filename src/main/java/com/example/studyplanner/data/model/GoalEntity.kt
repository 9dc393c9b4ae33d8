/*
 * Immutable goal record whose id defaults to 0, status to Active, and createdAt to the current
 * clock time at construction.
 */
package com.example.studyplanner.data.model

import java.time.LocalDate

data class GoalEntity(
    val id: Long = 0,
    val name: String,
    val description: String = "",
    val deadline: LocalDate? = null,
    val priority: Int = 1,
    val status: GoalStatus = GoalStatus.Active,
    val createdAt: Long = System.currentTimeMillis()
)
