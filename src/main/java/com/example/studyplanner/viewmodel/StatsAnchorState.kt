/*
 * Pairs the Monday of today's week with the selected stats anchor date.
 */
package com.example.studyplanner.viewmodel

import java.time.LocalDate

internal fun statsAnchorState(
    today: LocalDate,
    anchor: LocalDate,
) = weekStartFor(today) to anchor
