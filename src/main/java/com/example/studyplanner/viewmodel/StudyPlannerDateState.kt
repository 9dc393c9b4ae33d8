package com.example.studyplanner.viewmodel

import java.time.LocalDate

/**
 * 合并系统日期状态的纯函数逻辑。
 */
fun dateState(today: LocalDate, planDate: LocalDate) =
    today to planDate
