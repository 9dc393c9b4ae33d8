/*
 * Pairs a start and end date that bound one statistics range.
 */
package com.example.studyplanner.viewmodel

import java.time.LocalDate

internal data class StatsRange(val start: LocalDate, val end: LocalDate)
