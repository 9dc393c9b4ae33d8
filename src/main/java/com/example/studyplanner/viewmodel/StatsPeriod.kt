/*
 * Names the three period kinds statistics can span: week, month, custom.
 */
package com.example.studyplanner.viewmodel

enum class StatsPeriod {
    Week,
    Month,
    Custom
}
