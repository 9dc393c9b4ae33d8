package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.model.MealEntryEntity
import java.time.LocalDate

/**
 * 合并餐食基础状态的纯函数逻辑。
 */
fun baseState(
    state: StudyUiState,
    mealData: Triple<LocalDate, List<MealEntryEntity>, Map<LocalDate, Int>>
) = state.copy(
    selectedMealDate = mealData.first,
    mealEntries = mealData.second,
    mealCountsByDate = mealData.third
)
