/*
 * Copies each emitted goal list into Compose state, then marks loading done, so readers never see
 * the loaded flag set before the goals arrive.
 */
package com.example.studyplanner.widget

import androidx.compose.runtime.MutableState
import com.example.studyplanner.data.model.GoalEntity
import kotlinx.coroutines.flow.FlowCollector

class GoalsLoadedCollector(
    private val goalsState: MutableState<List<GoalEntity>>,
    private val loadedState: MutableState<Boolean>
) : FlowCollector<List<GoalEntity>> {
    override suspend fun emit(value: List<GoalEntity>) {
        goalsState.value = value
        loadedState.value = true
    }
}
