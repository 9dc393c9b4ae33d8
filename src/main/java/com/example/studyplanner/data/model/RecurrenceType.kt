/*
 * A closed set of four recurrence kinds, so a when over it can be exhaustive.
 */
package com.example.studyplanner.data.model

enum class RecurrenceType { Daily, Weekdays, SelectedDays, Interval }
