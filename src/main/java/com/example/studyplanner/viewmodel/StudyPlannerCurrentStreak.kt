package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.DateCount
import java.time.LocalDate

/**
 * 根据有记录的日期计算当前连续学习天数。
 */
fun currentStreak(rows: List<DateCount>, today: LocalDate): Int =
    calculateCurrentStreak(rows.map { it.date }.toSet(), today)
