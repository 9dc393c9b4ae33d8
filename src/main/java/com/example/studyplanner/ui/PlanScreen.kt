/*
 * Shows one day's study plan as a lazy list: a header with the date and the minutes studied, a
 * date strip, then either an empty state or that day's task cards, plus a task editor dialog. Task
 * data flows from planUiState into a LazyReorderState, which supplies the displayed order and the
 * dragged card's id and offset. Each card reports long-press drag start, movement, end and cancel
 * back to that state. A card that lands at a new index is handed its old and new y for a placement
 * animation.
 */
package com.example.studyplanner.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import kotlinx.coroutines.launch

/** 计划页：日期条、当天的任务卡片（长按拖动排序）与新建任务。 */
@Composable
fun PlanScreen(viewModel: StudyPlannerViewModel) {
    val state by viewModel.planUiState.collectAsStateWithLifecycle()
    // rememberSaveable keeps the editor open across activity recreation, not only across
    // recompositions.
    var showEditor by rememberSaveable { mutableStateOf(false) }
    // Rebuilt only when state.goals changes. TaskCard looks a goal name up here by goalId, so a
    // task with no goalId, or an id missing from the map, gets a null name.
    val goalNames = remember(state.goals) { state.goals.associate { it.id to it.name } }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Keyed only on viewModel and listState, so initialItems is read once and the same state
    // object, with any drag in progress, survives each new planUiState emission. Later lists reach
    // it only through sync below.
    val reorderState = remember(viewModel, listState) {
        LazyReorderState(
            initialItems = state.planTasks,
            itemKey = StudyTaskEntity::id,
            lazyItemKey = StudyTaskEntity::id,
            onReorder = ReorderTasks(viewModel),
            listState = listState,
        )
    }
    // Reruns whenever planTasks changes or the state object is recreated, passing the newest list
    // to sync.
    LaunchedEffect(reorderState, state.planTasks) { reorderState.sync(state.planTasks) }

    TaskActionsHost(viewModel) { actions ->
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(key = "header") {
                ScreenHeader(
                    title = "学习计划",
                    subtitle = "${state.selectedPlanDate.format(DateFormatter)} · 已学习 ${state.selectedPlanStudyMinutes} 分钟",
                    actionLabel = "+ 任务",
                    onAction = { showEditor = true },
                )
            }
            item(key = "dates") {
                ThemedPlanDateSection(
                    selectedDate = state.selectedPlanDate,
                    today = state.today,
                    countsByDate = state.planTaskCountsByDate,
                    onPrevious = SelectPreviousPlanDate(viewModel),
                    onNext = SelectNextPlanDate(viewModel),
                    onToday = SelectTodayForPlan(viewModel),
                    onSelectDate = SelectPlanDate(viewModel),
                )
            }
            // Tests the reorder state's displayed list rather than state.planTasks, so this branch
            // follows what the cards actually show.
            if (reorderState.displayedItems.isEmpty()) {
                item(key = "empty") {
                    // addSampleData seeds today only, so only today's empty day offers it.
                    val sampleDay = state.selectedPlanDate == state.today
                    EmptyState(
                        title = "这一天还没有任务",
                        subtitle = if (sampleDay) "点“+ 任务”安排学习，也可以先添加示例数据看看。" else "点“+ 任务”安排学习。",
                        actionLabel = "添加示例数据".takeIf { sampleDay },
                        onAction = viewModel::addSampleData,
                    )
                }
            } else {
                // Keys are task ids, so each card's remembered Animatable and placement record
                // move with the task when the order changes.
                itemsIndexed(reorderState.displayedItems, key = { _, task -> task.id }) { index, task ->
                    val dragged = reorderState.draggedItemId == task.id
                    // Translation for cards that are not being dragged. It starts at 0 and is only
                    // driven from the onPlaced handler below.
                    val placementOffsetY = remember { Animatable(0f) }
                    // Last index and y this card was placed at; only an index change animates, so
                    // scrolling does not.
                    val placement = remember { object { var index = -1; var y = 0f } }
                    TaskCard(
                        task = task,
                        goalName = task.goalId?.let(goalNames::get),
                        actions = actions,
                        modifier = Modifier
                            .zIndex(if (dragged) 1f else 0f)
                            .graphicsLayer {
                                // The dragged card follows the finger through dragOffsetY. Every
                                // other card uses its placement animation value, which stays 0
                                // when no animation has run.
                                translationY = if (dragged) reorderState.dragOffsetY else placementOffsetY.value
                            }
                            .onPlaced { coordinates ->
                                val y = coordinates.positionInParent().y
                                // The first placement, with index still -1, only records the
                                // position. The dragged card is skipped because its translation
                                // comes from dragOffsetY, not from an animation.
                                if (placement.index >= 0 && placement.index != index && reorderState.draggedItemId != task.id) {
                                    scope.launch(block = ReorderPlacementAnimation(placementOffsetY, placement.y, y))
                                }
                                // Recorded after the check, so the next placement compares against
                                // this one.
                                placement.index = index
                                placement.y = y
                            }
                            .pointerInput(task.id) {
                                // The drag begins only after a long press. End calls finishDrag
                                // with commit = true and cancel with commit = false. Each move
                                // event is consumed and its delta is applied to the reorder state
                                // in a coroutine.
                                detectDragGesturesAfterLongPress(
                                    onDragStart = { reorderState.startDrag(task.id) },
                                    onDragEnd = { reorderState.finishDrag(commit = true) },
                                    onDragCancel = { reorderState.finishDrag(commit = false) },
                                    onDrag = { change, dragAmount ->
                                        change.consume()
                                        scope.launch(block = LazyReorderDragAction(reorderState, dragAmount))
                                    },
                                )
                            },
                    )
                }
            }
        }
    }

    // Opened by the header's "+ 任务" action, with no task and the selected plan date as the initial
    // date. onDismiss is the only path shown here that closes it.
    if (showEditor) {
        TaskEditorDialog(
            viewModel = viewModel,
            task = null,
            initialDate = state.selectedPlanDate,
            onDismiss = { showEditor = false },
        )
    }
}
