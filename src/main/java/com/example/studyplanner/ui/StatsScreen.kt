/*
 * Builds the statistics tab: a period selector, a card of study metrics, and a searchable overview
 * of plain tasks and check-in templates, plus dialogs for adding tasks, picking a custom range and
 * editing check-in templates. StatsScreen collects two view-model state flows and keeps filter,
 * query, batch and dialog flags as local Compose state. Each recomposition passes that state
 * through overviewItems to get the filtered, sorted list. Period changes, batch actions and
 * template saves go to the view model, and the dialogs are shown below the list whenever their
 * flags are set.
 */
package com.example.studyplanner.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.studyplanner.data.model.CheckInTaskTemplateEntity
import com.example.studyplanner.data.model.GoalEntity
import com.example.studyplanner.data.model.RecurrenceType
import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.model.TaskStatus
import com.example.studyplanner.viewmodel.StatsPeriod
import com.example.studyplanner.viewmodel.StatsUiState
import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset

/** 统计页：周期切换、学习指标、任务总览（批量操作、归档恢复）与打卡任务编辑。 */
@Composable
fun StatsScreen(viewModel: StudyPlannerViewModel) {
    // Stats-specific data (period, range, metrics, tasks, templates) comes from statsUiState;
    // goals and today's date come from the app-wide uiState.
    val state by viewModel.statsUiState.collectAsState()
    val appState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Read on entry: the setting is changed on another page, so the value is current each time
    // the tab is shown.
    val showPostponeCount = remember {
        // remember has no key, so the flag is read once each time the screen enters composition
        // and is not re-read while it stays on screen.
        context.getSharedPreferences(StatsPreferencesName, Context.MODE_PRIVATE)
            .getBoolean(ShowWeeklyPostponeCountPreferenceKey, false)
    }
    // Filter, query and batch mode use rememberSaveable and survive configuration changes; the
    // selection and dialog flags below use plain remember and are reset by them.
    var filter by rememberSaveable { mutableStateOf(OverviewFilter.Unfinished) }
    var query by rememberSaveable { mutableStateOf("") }
    var batchMode by rememberSaveable { mutableStateOf(false) }
    // Holds ids only, so a selection stays valid when the task objects are replaced by a new state
    // emission.
    var selectedIds by remember { mutableStateOf(emptySet<Long>()) }
    var showTaskEditor by remember { mutableStateOf(false) }
    var showRangePicker by remember { mutableStateOf(false) }
    var templateEditorOpen by remember { mutableStateOf(false) }
    var editingTemplate by remember { mutableStateOf<CheckInTaskTemplateEntity?>(null) }

    // Lookup from goal id to name for the rows; a goalId with no matching goal yields a null name,
    // and the row then shows no goal.
    val goalNames = appState.goals.associate { it.id to it.name }
    // Recomputed on every recomposition from the current state, filter and query; nothing is
    // cached.
    val items = overviewItems(state, filter, query)
    // Intersects the selection with what is visible now, so a selected task hidden by a new query
    // is left out of batch actions. If ids 1 and 2 are selected and the query hides task 2, only
    // task 1 is sent.
    val selectedTasks = items.filterIsInstance<OverviewListItem.TaskItem>()
        .map { it.task }
        .filter { it.id in selectedIds }

    // The host's content lambda receives the task action set that TaskCard rows use below.
    TaskActionsHost(viewModel = viewModel) { actions ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item(content = StatsScreenContent.statsHeader)
            item {
                // Period, previous, next and current choices go straight to the view model; only
                // the range dialog's visibility is local.
                StatsPeriodSection(
                    state = state,
                    today = appState.today,
                    onSelectPeriod = SelectStatsPeriodRef(viewModel),
                    onPrevious = SelectPreviousStatsWeek(viewModel),
                    onNext = SelectNextStatsWeek(viewModel),
                    onCurrent = SelectCurrentStatsWeek(viewModel),
                    onPickRange = { showRangePicker = true },
                )
            }
            item { StatsMetricsCard(state, showPostponeCount) }
            item {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "任务总览",
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Clearing editingTemplate first makes the dialog open in create mode, even if
                    // a template was edited earlier.
                    ThemedOutlinedButton(
                        onClick = { editingTemplate = null; templateEditorOpen = true },
                    ) { Text("打卡") }
                    ThemedOutlinedButton(onClick = { showTaskEditor = true }, content = StatsScreenContent.addTaskButtonContent)
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OverviewFilter.entries.forEach { entry ->
                        ThemedFilterChip(
                            selected = filter == entry,
                            onClick = { filter = entry; selectedIds = emptySet() },
                            label = { Text(entry.label) },
                        )
                    }
                }
            }
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = StatsScreenContent.searchFieldLabel,
                )
            }
            // Archived tasks are only restored, so batch actions are offered for the other filters.
            if (filter != OverviewFilter.Archived) {
                item {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        if (batchMode) {
                            // All three batch buttons share this flag, so none can be pressed
                            // while nothing visible is selected.
                            val enabled = selectedTasks.isNotEmpty()
                            ThemedOutlinedButton(
                                onClick = { CompleteTasksRef(viewModel)(selectedTasks); selectedIds = emptySet() },
                                enabled = enabled,
                                content = StatsScreenContent.batchCompleteButtonText,
                            )
                            ThemedOutlinedButton(
                                onClick = { PostponeTasksRef(viewModel)(selectedTasks); selectedIds = emptySet() },
                                enabled = enabled,
                                content = StatsScreenContent.batchPostponeButtonText,
                            )
                            ThemedOutlinedButton(
                                onClick = { ArchiveTasksRef(viewModel)(selectedTasks); selectedIds = emptySet() },
                                enabled = enabled,
                                content = StatsScreenContent.batchArchiveButtonText,
                            )
                            // Leaving batch mode also clears the selection, so re-entering starts
                            // with nothing checked.
                            ThemedTextButton(
                                onClick = { batchMode = false; selectedIds = emptySet() },
                                content = StatsScreenContent.exitBatchModeButtonText,
                            )
                        } else {
                            ThemedOutlinedButton(onClick = { batchMode = true }, content = StatsScreenContent.enterBatchModeButtonText)
                        }
                    }
                }
            }
            // An empty list is shown when no task or template passes both the filter and the
            // query.
            if (items.isEmpty()) {
                item(content = StatsScreenContent.overviewEmptyItem)
            } else {
                // Task ids and template ids are counted separately and can be equal, so the
                // prefixes keep LazyColumn keys unique: task 5 becomes "task-5" and template 5
                // becomes "checkin-5".
                items(items, key = { item ->
                    when (item) {
                        is OverviewListItem.TaskItem -> "task-${item.task.id}"
                        is OverviewListItem.CheckInItem -> "checkin-${item.template.id}"
                    }
                }) { item ->
                    when (item) {
                        is OverviewListItem.CheckInItem -> CheckInTemplateRow(
                            template = item.template,
                            goalName = item.template.goalId?.let(goalNames::get),
                            onEdit = { editingTemplate = item.template; templateEditorOpen = true },
                        )
                        is OverviewListItem.TaskItem -> when {
                            // The archived check comes before batchMode. Under 已归档, archived tasks
                            // therefore stay restorable cards even if batch mode was left on from
                            // another filter.
                            item.task.isArchived -> TaskCard(
                                task = item.task,
                                goalName = item.task.goalId?.let(goalNames::get),
                                actions = actions.copy(onUnarchive = UnarchiveTaskRef(viewModel)),
                            )
                            // In batch mode, rows become checkboxes, and toggling adds or removes
                            // the id from the immutable set by building a new set.
                            batchMode -> SelectableTaskRow(
                                task = item.task,
                                selected = item.task.id in selectedIds,
                                onToggle = {
                                    selectedIds = if (item.task.id in selectedIds) {
                                        selectedIds - item.task.id
                                    } else {
                                        selectedIds + item.task.id
                                    }
                                },
                            )
                            else -> TaskCard(
                                task = item.task,
                                goalName = item.task.goalId?.let(goalNames::get),
                                actions = actions,
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialogs sit outside the LazyColumn and exist only while their flag is true, so their
    // remembered state starts fresh on each opening.
    if (showTaskEditor) {
        TaskEditorDialog(viewModel = viewModel, task = null, onDismiss = { showTaskEditor = false })
    }
    // The dialog starts from the range currently held in the stats state.
    if (showRangePicker) {
        StatsRangePickerDialog(
            start = state.selectedStatsRangeStart,
            end = state.selectedStatsRangeEnd,
            onDismiss = { showRangePicker = false },
            onConfirm = { start, end ->
                SelectCustomStatsRangeRef(viewModel)(start, end)
                showRangePicker = false
            },
        )
    }
    // editingTemplate picks the mode: null creates a template, and a value edits that template.
    if (templateEditorOpen) {
        CheckInTemplateDialog(
            template = editingTemplate,
            goals = appState.goals,
            today = appState.today,
            viewModel = viewModel,
            onDismiss = { templateEditorOpen = false },
        )
    }
}

/**
 * Check-in instances are left out: their template stands for them. Archived tasks show only under
 * 已归档; templates have no archive state, so they are listed under the other two filters.
 */
private fun overviewItems(state: StatsUiState, filter: OverviewFilter, query: String): List<OverviewListItem> {
    // Tasks linked to a check-in template are dropped first, then filtered by archive state. Under
    // 未完成, a completed task is excluded; under 全部 it is kept; under 已归档, only archived tasks
    // remain, whatever their status.
    val tasks = state.allTasks.filter { it.checkInTemplateId == null }.filter { task ->
        when (filter) {
            OverviewFilter.Unfinished -> !task.isArchived && task.status != TaskStatus.Completed
            OverviewFilter.All -> !task.isArchived
            OverviewFilter.Archived -> task.isArchived
        }
    }
    // Only active templates count as unfinished; 全部 shows stopped ones too.
    val templates = when (filter) {
        OverviewFilter.Unfinished -> state.checkInTemplates.filter { it.isActive }
        OverviewFilter.All -> state.checkInTemplates
        OverviewFilter.Archived -> emptyList()
    }
    // Surrounding spaces are ignored, so "  math " matches a title "Math review"
    // case-insensitively; a blank query keeps every item.
    val word = query.trim()
    // Tasks and templates are merged before sorting, so they are interleaved by the sort keys
    // rather than grouped by kind.
    return (tasks.map { OverviewListItem.TaskItem(it) } + templates.map { OverviewListItem.CheckInItem(it) })
        .filter { item ->
            val title = when (item) {
                is OverviewListItem.TaskItem -> item.task.title
                is OverviewListItem.CheckInItem -> item.template.title
            }
            word.isEmpty() || title.contains(word, ignoreCase = true)
        }
        .sortedWith(
            compareBy<OverviewListItem>({ it.statusGroup }, { it.deadlineSortDate }, { it.scheduleSortDate })
                .thenByDescending { it.createdAt },
        )
}

@Composable
private fun StatsPeriodSection(
    state: StatsUiState,
    today: LocalDate,
    onSelectPeriod: (StatsPeriod) -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onCurrent: () -> Unit,
    onPickRange: () -> Unit,
) {
    // A month shows only its start date in month form. Week and custom ranges show "start – end"
    // in compact dates.
    val rangeText = if (state.statsPeriod == StatsPeriod.Month) {
        state.selectedStatsRangeStart.format(MonthFormatter)
    } else {
        "${state.selectedStatsRangeStart.format(CompactDateFormatter)} – ${state.selectedStatsRangeEnd.format(CompactDateFormatter)}"
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One chip per StatsPeriod entry; the chip for the current period is shown selected.
            StatsPeriod.entries.forEach { period ->
                ThemedFilterChip(
                    selected = state.statsPeriod == period,
                    onClick = { onSelectPeriod(period) },
                    label = { Text(period.label()) },
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The previous button is never disabled, so earlier periods can always be reached.
            IconButton(onClick = onPrevious, content = StatsScreenContent.previousWeekIcon)
            // The range text opens the picker only in custom mode; in other modes the tap does
            // nothing.
            Text(
                rangeText,
                modifier = Modifier
                    .weight(1f)
                    .clickable(enabled = state.statsPeriod == StatsPeriod.Custom, onClick = onPickRange),
                fontWeight = FontWeight.SemiBold,
            )
            // The selected period may not move past the one holding today.
            IconButton(
                onClick = onNext,
                enabled = state.selectedStatsRangeEnd.isBefore(today),
                content = StatsScreenContent.nextWeekIcon,
            )
            // Returns the selection to the period that contains today.
            ThemedTextButton(onClick = onCurrent, content = StatsScreenContent.currentWeekButtonText)
        }
        // Custom mode also gets an explicit button, since the clickable text gives no visual hint.
        if (state.statsPeriod == StatsPeriod.Custom) {
            ThemedOutlinedButton(onClick = onPickRange) { Text("选择日期范围") }
        }
    }
}

/**
 * Short chip labels for the three period kinds.
 */
private fun StatsPeriod.label() = when (this) {
    StatsPeriod.Week -> "周"
    StatsPeriod.Month -> "月"
    StatsPeriod.Custom -> "自定义"
}

/**
 * Every row reads a precomputed value from the state; this card does no arithmetic.
 */
@Composable
private fun StatsMetricsCard(state: StatsUiState, showPostponeCount: Boolean) {
    ThemedCardSurface(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            MetricRow("学习时长", "${state.weeklyMinutes} 分钟")
            MetricRow("完成 / 计划", "${state.completedThisWeek} / ${state.scheduledThisWeek}")
            // The postpone count row depends on the preference read when the screen was entered.
            if (showPostponeCount) {
                MetricRow("推迟", "${state.postponedThisWeek} 次")
            }
            MetricRow("预计时长", "${state.estimatedThisWeek} 分钟")
            MetricRow("连续学习", "${state.currentStreakDays} 天")
            // The per-day and per-goal sections, headings included, are left out when their lists
            // are empty.
            if (state.dailyMinutes.isNotEmpty()) {
                Text("每日学习", fontWeight = FontWeight.SemiBold)
                state.dailyMinutes.forEach { day ->
                    MetricRow(day.date.format(CompactDateFormatter), "${day.minutes} 分钟")
                }
            }
            if (state.goalMinutes.isNotEmpty()) {
                Text("按目标", fontWeight = FontWeight.SemiBold)
                state.goalMinutes.forEach { goal ->
                    MetricRow(goal.goalName, "${goal.minutes} 分钟")
                }
            }
        }
    }
}

/**
 * Label on the left in a muted colour, value pushed to the right edge.
 */
@Composable
private fun MetricRow(label: String, value: String) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun CheckInTemplateRow(template: CheckInTaskTemplateEntity, goalName: String?, onEdit: () -> Unit) {
    // Stopped templates are drawn dimmed and still listed, so they can be reopened for editing.
    ThemedCardSurface(modifier = Modifier.fillMaxWidth(), dimContent = !template.isActive) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(template.title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                // listOfNotNull drops a missing goal name and, for active templates, the stopped
                // marker. An active daily 30-minute template with no goal reads "打卡 · 每天 · 30 分钟".
                Text(
                    listOfNotNull(
                        "打卡",
                        template.recurrenceLabel(),
                        "${template.estimatedMinutes} 分钟",
                        goalName,
                        "已停止".takeIf { !template.isActive },
                    ).joinToString(" · "),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            IconButton(onClick = onEdit, content = StatsScreenContent.editCheckInTemplateIcon)
        }
    }
}

/**
 * Builds the recurrence text shown on a template row.
 */
private fun CheckInTaskTemplateEntity.recurrenceLabel() = when (recurrenceType) {
    RecurrenceType.Daily -> "每天"
    RecurrenceType.Weekdays -> "工作日"
    // The CSV holds DayOfWeek names, and valueOf throws for any other text. DayOfWeek.value runs
    // from 1 for Monday, so subtracting 1 indexes WeekLabels from 0. For "MONDAY,WEDNESDAY" this
    // gives "每周" plus labels 0 and 2 joined by "、".
    RecurrenceType.SelectedDays -> weekdaysCsv.split(',').filter { it.isNotBlank() }
        .joinToString("、", prefix = "每周") { WeekLabels[DayOfWeek.valueOf(it).value - 1] }
    // Shows the stored interval as a number of days.
    RecurrenceType.Interval -> "每 $intervalDays 天"
}

@Composable
private fun SelectableTaskRow(task: StudyTaskEntity, selected: Boolean, onToggle: () -> Unit) {
    // Tapping anywhere on the card or on the checkbox calls the same toggle, so both stay in step.
    ThemedCardSurface(modifier = Modifier.fillMaxWidth(), onClick = onToggle) {
        Row(modifier = Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = selected, onCheckedChange = { onToggle() })
            Column(modifier = Modifier.weight(1f)) {
                Text(task.title, fontWeight = FontWeight.SemiBold)
                // Tasks with no scheduled date show only their title.
                task.scheduledDate?.let {
                    Text(it.format(CompactDateFormatter), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

/**
 * Converts a date to midnight UTC, the form toPickerDate reads back, so a date survives the round
 * trip unchanged in any device time zone.
 */
private fun LocalDate.toPickerMillis() = atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

// Date pickers report midnight UTC of the chosen day.
private fun Long.toPickerDate(): LocalDate = Instant.ofEpochMilli(this).atZone(ZoneOffset.UTC).toLocalDate()

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StatsRangePickerDialog(
    start: LocalDate,
    end: LocalDate,
    onDismiss: () -> Unit,
    onConfirm: (LocalDate, LocalDate) -> Unit,
) {
    // The initial millis are used only when this state is first created. Because the dialog leaves
    // composition on close, each opening starts from the current range.
    val pickerState = rememberDateRangePickerState(
        initialSelectedStartDateMillis = start.toPickerMillis(),
        initialSelectedEndDateMillis = end.toPickerMillis(),
    )
    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val startMillis = pickerState.selectedStartDateMillis
            val endMillis = pickerState.selectedEndDateMillis
            ThemedTextButton(
                onClick = { onConfirm(startMillis!!.toPickerDate(), endMillis!!.toPickerDate()) },
                enabled = startMillis != null && endMillis != null,
            ) { Text("确定") }
        },
        dismissButton = { ThemedTextButton(onClick = onDismiss) { dismissButtonLabel() } },
    ) {
        // weight gives the range picker the remaining height in the dialog's column.
        DateRangePicker(state = pickerState, modifier = Modifier.weight(1f))
    }
}

/** 日期按钮：点开选择日期；allowClear 时可清空为“不限”。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DateField(label: String, date: LocalDate?, enabled: Boolean = true, allowClear: Boolean = false, onChange: (LocalDate?) -> Unit) {
    // Each DateField keeps its own open flag, so the start and end fields open separate pickers.
    var open by remember { mutableStateOf(false) }
    ThemedOutlinedButton(onClick = { open = true }, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
        Text("$label：${date?.format(CompactDateFormatter) ?: "不限"}")
    }
    if (open) {
        // Created inside the if, so every opening starts from the field's current date, or from no
        // selection when the date is null.
        val pickerState = rememberDatePickerState(initialSelectedDateMillis = date?.toPickerMillis())
        DatePickerDialog(
            onDismissRequest = { open = false },
            confirmButton = {
                ThemedTextButton(onClick = {
                    pickerState.selectedDateMillis?.let { onChange(it.toPickerDate()) }
                    open = false
                }) { Text("确定") }
            },
            dismissButton = {
                if (allowClear) {
                    // With allowClear, the dismiss slot becomes the clear action and sends null
                    // instead of just closing.
                    ThemedTextButton(onClick = { onChange(null); open = false }) { Text("不限") }
                } else {
                    ThemedTextButton(onClick = { open = false }) { dismissButtonLabel() }
                }
            },
        ) {
            DatePicker(state = pickerState)
        }
    }
}

/** 新建或编辑打卡任务；编辑时保留开始日期，可停止打卡。标题为空时不能保存。 */
@Composable
private fun CheckInTemplateDialog(
    template: CheckInTaskTemplateEntity?,
    goals: List<GoalEntity>,
    today: LocalDate,
    viewModel: StudyPlannerViewModel,
    onDismiss: () -> Unit,
) {
    // All fields are seeded from the template once per opening; with no template they take
    // defaults: 30 minutes, priority 1, today as the start, daily recurrence, interval 1.
    var title by remember { mutableStateOf(template?.title ?: "") }
    var goalId by remember { mutableStateOf(template?.goalId) }
    var minutesText by remember { mutableStateOf((template?.estimatedMinutes ?: 30).toString()) }
    var priority by remember { mutableStateOf(template?.priority ?: 1) }
    var startDate by remember { mutableStateOf(template?.startDate ?: today) }
    var endDate by remember { mutableStateOf(template?.endDate) }
    var recurrence by remember { mutableStateOf(template?.recurrenceType ?: RecurrenceType.Daily) }
    // The stored CSV is split back into a set of DayOfWeek names, and blank pieces from an empty
    // string are dropped.
    var weekdays by remember {
        mutableStateOf(template?.weekdaysCsv.orEmpty().split(',').filter { it.isNotBlank() }.toSet())
    }
    var intervalText by remember { mutableStateOf((template?.intervalDays ?: 1).toString()) }
    // Text that is empty or too large for Int, such as "99999999999", becomes 0, and that blocks
    // saving.
    val minutes = minutesText.toIntOrNull() ?: 0
    // Saving needs a non-blank title and a positive minute count; a template on selected days also
    // needs at least one day.
    val canSave = title.isNotBlank() && minutes > 0 &&
        (recurrence != RecurrenceType.SelectedDays || weekdays.isNotEmpty())

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ThemedTextButton(
                onClick = {
                    // Stored in week order so the CSV reads the same however the days were picked.
                    val csv = DayOfWeek.entries.filter { it.name in weekdays }.joinToString(",") { it.name }
                    val interval = intervalText.toIntOrNull() ?: 1
                    if (template == null) {
                        // Only creation passes startDate; the update call takes no start date.
                        viewModel.addCheckInTemplate(title, goalId, minutes, priority, startDate, endDate, recurrence, csv, interval)
                    } else {
                        viewModel.updateCheckInTemplate(template, title, goalId, minutes, priority, endDate, recurrence, csv, interval)
                    }
                    onDismiss()
                },
                enabled = canSave,
            ) { saveButtonLabel() }
        },
        dismissButton = {
            Row {
                // Stopping is offered only for an existing template that is still active, and it
                // closes the dialog afterwards.
                if (template != null && template.isActive) {
                    ThemedTextButton(onClick = { viewModel.stopCheckInTemplate(template); onDismiss() }) {
                        Text("停止打卡")
                    }
                }
                ThemedTextButton(onClick = onDismiss) { dismissButtonLabel() }
            }
        },
        title = { Text(if (template == null) "新建打卡任务" else "编辑打卡任务") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    label = { Text("标题") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = minutesText,
                    onValueChange = { minutesText = it.filter(Char::isDigit) },
                    label = { Text("预计分钟") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    modifier = Modifier.fillMaxWidth(),
                )
                Text("目标")
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The 不关联 chip sets goalId to null, which leaves the template without a goal.
                    ThemedFilterChip(selected = goalId == null, onClick = { goalId = null }, label = { Text("不关联") })
                    goals.forEach { goal ->
                        ThemedFilterChip(selected = goalId == goal.id, onClick = { goalId = goal.id }, label = { Text(goal.name) })
                    }
                }
                Text("优先级")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Priority is stored as 1, 2 or 3 for low, medium and high.
                    listOf(1 to "低", 2 to "中", 3 to "高").forEach { (value, label) ->
                        ThemedFilterChip(selected = priority == value, onClick = { priority = value }, label = { Text(label) })
                    }
                }
                // The repository keeps a template's start date when editing.
                DateField("开始日期", startDate, enabled = template == null) { date -> date?.let { startDate = it } }
                // The end date can be cleared to null through the picker's 不限 button.
                DateField("结束日期", endDate, allowClear = true) { endDate = it }
                Text("重复")
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Changing recurrence keeps the picked weekdays, and the CSV is built from
                    // them on every save. Days chosen before switching to 每天 are therefore still
                    // saved.
                    RecurrenceType.entries.forEach { type ->
                        ThemedFilterChip(
                            selected = recurrence == type,
                            onClick = { recurrence = type },
                            label = {
                                Text(
                                    when (type) {
                                        RecurrenceType.Daily -> "每天"
                                        RecurrenceType.Weekdays -> "工作日"
                                        RecurrenceType.SelectedDays -> "指定星期"
                                        RecurrenceType.Interval -> "每隔几天"
                                    },
                                )
                            },
                        )
                    }
                }
                // The weekday chips are shown only for 指定星期, and 间隔天数 only for 每隔几天; the values
                // stay in state while hidden.
                if (recurrence == RecurrenceType.SelectedDays) {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Chips run Monday to Sunday in DayOfWeek order, and each tap adds or
                        // removes that day's name from the set.
                        DayOfWeek.entries.forEach { day ->
                            ThemedFilterChip(
                                selected = day.name in weekdays,
                                onClick = { weekdays = if (day.name in weekdays) weekdays - day.name else weekdays + day.name },
                                label = { Text(WeekLabels[day.value - 1]) },
                            )
                        }
                    }
                }
                // The interval field uses the same digits-only filter as the minutes field.
                if (recurrence == RecurrenceType.Interval) {
                    OutlinedTextField(
                        value = intervalText,
                        onValueChange = { intervalText = it.filter(Char::isDigit) },
                        label = { Text("间隔天数") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        },
    )
}
