/*
 * Renders study tasks as cards and runs the dialogs their buttons open: finishing with minutes
 * spent, editing, confirming deletion and a focus timer. TaskActionsHost keeps one nullable slot
 * per dialog. A card callback puts a task into a slot, which shows that dialog, and confirming or
 * dismissing calls the view model and sets the slot back to null. The focus flow goes in a fixed
 * order: the setup dialog builds a FocusTimerState, the host writes it to FocusTimerStore and arms
 * PomodoroAlarm, then the timer dialog shows it. Every change to the timer passes through
 * FocusTimerStore and the host's focusTimer variable, which the dialog's callbacks keep in step.
 */
package com.example.studyplanner.ui

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Archive
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.NextPlan
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material.icons.outlined.Undo
import androidx.compose.material.icons.outlined.Unarchive
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.studyplanner.FocusTimerMode
import com.example.studyplanner.FocusTimerState
import com.example.studyplanner.FocusTimerStore
import com.example.studyplanner.PomodoroAlarm
import com.example.studyplanner.data.model.StudyTaskEntity
import com.example.studyplanner.data.model.TaskStatus
import com.example.studyplanner.ui.theme.LocalStudyTheme
import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZoneOffset
import kotlinx.coroutines.delay

/**
 * Priority values 1 to 3 map to labels. A card shows the raw number for any other value, and the
 * editor's chip row walks this map in insertion order, so only these three values can be picked
 * there.
 */
private val PriorityLabels = mapOf(1 to "低", 2 to "中", 3 to "高")

/**
 * Builds the TaskActions bundle for the cards inside content and owns the dialogs the actions
 * open: complete with minutes, edit, delete confirm and the focus timer.
 */
@Composable
internal fun TaskActionsHost(viewModel: StudyPlannerViewModel, content: @Composable (TaskActions) -> Unit) {
    val context = LocalContext.current
    // Each of these four slots holds the task whose dialog is open, and null means it is closed.
    // More than one can be set at once, because each is drawn independently below.
    var completing by remember { mutableStateOf<StudyTaskEntity?>(null) }
    var editing by remember { mutableStateOf<StudyTaskEntity?>(null) }
    var deleting by remember { mutableStateOf<StudyTaskEntity?>(null) }
    var focusSetup by remember { mutableStateOf<StudyTaskEntity?>(null) }
    // A stored timer survives a restart, so it is shown again as soon as a host appears.
    var focusTimer by remember { mutableStateOf(FocusTimerStore.read(context)) }
    // Keyed on the view model, so the same TaskActions instance reaches every card across
    // recompositions. The first four callbacks only set the local slots, and the other five are
    // built from the view model.
    val actions = remember(viewModel) {
        TaskActions(
            onComplete = { completing = it },
            onPomodoro = { focusSetup = it },
            onEdit = { editing = it },
            onDelete = { deleting = it },
            onPostpone = PostponeTaskRef(viewModel),
            onRestore = RestoreTaskRef(viewModel),
            onDuplicate = DuplicateTaskRef(viewModel),
            onArchive = ArchiveTaskRef(viewModel),
            onUnarchive = UnarchiveTaskActionRef(viewModel),
        )
    }
    // The dialogs below are composed after content and do not depend on it, so any card that calls
    // these actions opens the host's dialogs.
    content(actions)

    // The slot is cleared only after completeTask has been called with the minutes from the
    // dialog.
    completing?.let { task ->
        CompleteTaskDialog(
            task = task,
            onDismiss = { completing = null },
            onConfirm = { minutes ->
                viewModel.completeTask(task, minutes)
                completing = null
            },
        )
    }
    // The editor calls onDismiss itself after saving, so this one callback clears the slot for
    // both save and cancel.
    editing?.let { task -> TaskEditorDialog(viewModel = viewModel, task = task, onDismiss = { editing = null }) }
    // deleteTask runs only from the confirm button; dismissing or cancelling just clears the slot.
    deleting?.let { task ->
        AlertDialog(
            onDismissRequest = { deleting = null },
            containerColor = LocalStudyTheme.current.dialogContainerColor,
            title = { Text("删除任务") },
            text = { Text("确定删除“${task.title}”吗？删除后无法恢复。") },
            confirmButton = {
                ThemedTextButton(onClick = {
                    viewModel.deleteTask(task)
                    deleting = null
                }) { Text("删除") }
            },
            dismissButton = { ThemedTextButton(onClick = { deleting = null }) { dismissButtonLabel() } },
        )
    }
    // The state is persisted before the alarm is armed and the timer is shown. That lets the read
    // at host creation bring the same timer back after a restart. Setting focusTimer and clearing
    // focusSetup in one callback swaps the setup dialog for the timer dialog in a single
    // recomposition.
    focusSetup?.let { task ->
        FocusSetupDialog(
            task = task,
            onDismiss = { focusSetup = null },
            onStart = { state ->
                FocusTimerStore.write(context, state)
                startPomodoroAlarm(context, state)
                focusTimer = state
                focusSetup = null
            },
        )
    }
    // Stays on screen while non-null. Only the timer dialog's buttons set it back to null, through
    // onTimerChange.
    focusTimer?.let { timer ->
        FocusTimerDialog(viewModel = viewModel, timer = timer, onTimerChange = { focusTimer = it })
    }
}

/** Only a running countdown has an end to ring at. */
private fun startPomodoroAlarm(context: Context, state: FocusTimerState) {
    // An unlimited timer or a paused one arms nothing. The resume button also goes through this
    // check, so resuming an unlimited session sets no alarm.
    if (state.mode == FocusTimerMode.Pomodoro && state.isRunning) PomodoroAlarm.start(context, state)
}

/**
 * One task as a card. Pending tasks offer complete, focus, edit and postpone; completed ones
 * restore; archived ones unarchive. Duplicate, archive and delete sit in the "更多" menu.
 */
@Composable
internal fun TaskCard(
    task: StudyTaskEntity,
    goalName: String?,
    actions: TaskActions,
    presentation: TaskCardPresentation = TaskCardPresentation.Standard,
    modifier: Modifier = Modifier,
) {
    // Archived is a separate flag, so a task can be both completed and archived; the when below
    // checks archived first, so such a card offers unarchive and delete.
    val done = task.status == TaskStatus.Completed
    // listOfNotNull drops each missing part before joining. For example, a pending Standard card
    // with goal 数学, 45 minutes, priority 2 and no deadline reads "数学 · 45 分钟 · 优先级中". A GoalChild
    // card swaps the goal name for "计划" and its date, and priority 5 would show as "优先级5".
    val meta = listOfNotNull(
        goalName?.takeIf { presentation == TaskCardPresentation.Standard },
        task.scheduledDate?.takeIf { presentation == TaskCardPresentation.GoalChild }
            ?.let { "计划 ${it.format(CompactDateFormatter)}" },
        "${task.estimatedMinutes} 分钟",
        "优先级${PriorityLabels[task.priority] ?: task.priority.toString()}",
        task.deadline?.let { "DDL ${it.format(CompactDateFormatter)}" },
        "已完成".takeIf { done },
        "已归档".takeIf { task.isArchived },
    ).joinToString(" · ")
    // Completed and archived cards are drawn dimmed.
    ThemedCardSurface(modifier = modifier.fillMaxWidth(), dimContent = done || task.isArchived) {
        // A GoalChild card uses 12 dp of padding and a Standard card uses 16 dp.
        Column(
            modifier = Modifier.padding(if (presentation == TaskCardPresentation.GoalChild) 12.dp else 16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                task.title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
                textDecoration = if (done) TextDecoration.LineThrough else null,
            )
            Text(meta, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Blank notes take no row at all.
            if (task.notes.isNotBlank()) {
                Text(task.notes, style = MaterialTheme.typography.bodyMedium)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // The order of the branches decides which buttons show, because archived is tested
                // before done.
                when {
                    task.isArchived -> {
                        TaskActionIconButton(Icons.Outlined.Unarchive, "取消归档", { actions.onUnarchive(task) })
                        TaskActionIconButton(Icons.Outlined.Delete, "删除任务", { actions.onDelete(task) })
                    }
                    done -> {
                        TaskActionIconButton(Icons.Outlined.Undo, "恢复任务", { actions.onRestore(task) })
                        TaskMoreMenu(task, actions)
                    }
                    else -> {
                        // Only pending, unarchived tasks can be completed, timed, edited or
                        // postponed.
                        TaskActionIconButton(Icons.Outlined.CheckCircle, "完成任务", { actions.onComplete(task) })
                        TaskActionIconButton(Icons.Outlined.Timer, "专注", { actions.onPomodoro(task) })
                        TaskActionIconButton(Icons.Outlined.Edit, "编辑任务", { actions.onEdit(task) })
                        TaskActionIconButton(Icons.Outlined.NextPlan, "推迟一天", { actions.onPostpone(task) })
                        TaskMoreMenu(task, actions)
                    }
                }
            }
        }
    }
}

@Composable
private fun TaskMoreMenu(task: StudyTaskEntity, actions: TaskActions) {
    // Each card keeps its own menu state, and every item closes the menu before running its
    // action.
    var expanded by remember { mutableStateOf(false) }
    Box {
        TaskActionIconButton(Icons.Outlined.MoreVert, "更多操作", { expanded = true })
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(
                text = { Text("复制") },
                leadingIcon = { androidx.compose.material3.Icon(Icons.Outlined.ContentCopy, null) },
                onClick = { expanded = false; actions.onDuplicate(task) },
            )
            DropdownMenuItem(
                text = { Text("归档") },
                leadingIcon = { androidx.compose.material3.Icon(Icons.Outlined.Archive, null) },
                onClick = { expanded = false; actions.onArchive(task) },
            )
            DropdownMenuItem(
                text = { Text("删除") },
                leadingIcon = { androidx.compose.material3.Icon(Icons.Outlined.Delete, null) },
                onClick = { expanded = false; actions.onDelete(task) },
            )
        }
    }
}

/** Asks for the minutes actually spent; the estimate is the starting value. */
@Composable
private fun CompleteTaskDialog(task: StudyTaskEntity, onDismiss: () -> Unit, onConfirm: (Int) -> Unit) {
    // Keyed by task id, so opening the dialog for another task starts again from that task's
    // estimate, while a configuration change keeps the typed text.
    var minutes by rememberSaveable(task.id) { mutableStateOf(task.estimatedMinutes.toString()) }
    // Input is reduced to at most four digits, so this is null only for empty text, which disables
    // the confirm button. The fallback to 0 is therefore not reached through the button.
    val value = minutes.toIntOrNull()
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = LocalStudyTheme.current.dialogContainerColor,
        title = { Text("完成任务") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(task.title, style = MaterialTheme.typography.bodyMedium)
                // A pasted "1h30" becomes "130".
                OutlinedTextField(
                    value = minutes,
                    onValueChange = { minutes = it.filter(Char::isDigit).take(4) },
                    singleLine = true,
                    label = { Text("实际用时（分钟）") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }
        },
        confirmButton = {
            ThemedTextButton(onClick = { onConfirm(value ?: 0) }, enabled = value != null) { Text("完成") }
        },
        dismissButton = { ThemedTextButton(onClick = onDismiss) { dismissButtonLabel() } },
    )
}

/**
 * Adds (task == null) or edits a task, saves through the view model and calls onDismiss. A blank
 * title or a non-positive estimate keeps the save button disabled.
 */
@Composable
fun TaskEditorDialog(
    viewModel: StudyPlannerViewModel,
    task: StudyTaskEntity?,
    initialGoalId: Long? = null,
    initialDate: LocalDate? = null,
    onDismiss: () -> Unit,
) {
    // Supplies the goal chips and the default plan date for a new task.
    val planState by viewModel.planUiState.collectAsStateWithLifecycle()
    val zone = ZoneId.systemDefault()
    // Every saveable field below is keyed on this value. An existing task uses its id and a null
    // task uses "new", so switching tasks resets the whole form.
    val cacheId = task?.id?.toString() ?: "new"
    var title by rememberSaveable(cacheId) { mutableStateOf(task?.title ?: "") }
    var notes by rememberSaveable(cacheId) { mutableStateOf(task?.notes ?: "") }
    var goalId by rememberSaveable(cacheId) { mutableStateOf(task?.goalId ?: initialGoalId) }
    // A new task starts with an estimate of 30 minutes.
    var minutes by rememberSaveable(cacheId) { mutableStateOf((task?.estimatedMinutes ?: 30).toString()) }
    var scheduledDate by rememberSaveable(cacheId) {
        // The plan date falls back from the task's date to initialDate and then to the plan's
        // selected date, and it is never cleared later. That lets the save code call atTime on it
        // directly.
        mutableStateOf(task?.scheduledDate ?: initialDate ?: planState.selectedPlanDate)
    }
    var deadline by rememberSaveable(cacheId) { mutableStateOf(task?.deadline) }
    // New tasks start at priority 1 (低).
    var priority by rememberSaveable(cacheId) { mutableIntStateOf(task?.priority ?: 1) }
    // Reminders are kept as a time of day; the day comes from the plan date or the day before the
    // deadline when saving, as the goal-task import does.
    var planReminder by rememberSaveable(cacheId) { mutableStateOf(task?.reminderAt != null) }
    // An existing reminder is turned back into time-of-day text in the system zone. Its day is
    // dropped, because saving works the day out again.
    var planReminderTime by rememberSaveable(cacheId) {
        mutableStateOf(task?.reminderAt?.let { Instant.ofEpochMilli(it).atZone(zone).format(TimeFormatter) } ?: "08:00")
    }
    var deadlineReminder by rememberSaveable(cacheId) { mutableStateOf(task?.deadlineReminderAt != null) }
    var deadlineReminderTime by rememberSaveable(cacheId) {
        mutableStateOf(task?.deadlineReminderAt?.let { Instant.ofEpochMilli(it).atZone(zone).format(TimeFormatter) } ?: "20:00")
    }

    // Null for empty text or 0. Three digits cap the estimate at 999.
    val estimated = minutes.toIntOrNull()?.takeIf { it > 0 }
    // Text that does not parse with TimeFormatter gives null, which blocks saving only while that
    // reminder is switched on.
    val planTime = runCatching { LocalTime.parse(planReminderTime, TimeFormatter) }.getOrNull()
    val deadlineTime = runCatching { LocalTime.parse(deadlineReminderTime, TimeFormatter) }.getOrNull()
    // With no deadline, the deadline switch is ignored, so an unparsable deadline time cannot
    // block saving.
    val hasDeadlineReminder = deadlineReminder && deadline != null
    val canSave = title.isNotBlank() && estimated != null &&
        (!planReminder || planTime != null) && (!hasDeadlineReminder || deadlineTime != null)

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = LocalStudyTheme.current.dialogContainerColor,
        title = { Text(if (task == null || task.id == 0L) "新建任务" else "编辑任务") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                OutlinedTextField(
                    value = title,
                    onValueChange = { title = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("任务标题") },
                    isError = title.isBlank(),
                )
                OutlinedTextField(
                    value = notes,
                    onValueChange = { notes = it },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 4,
                    label = { Text("备注") },
                )
                OutlinedTextField(
                    value = minutes,
                    onValueChange = { minutes = it.filter(Char::isDigit).take(3) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("预计分钟") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    isError = estimated == null,
                )
                Text("所属目标", style = MaterialTheme.typography.labelLarge)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The 无目标 chip stores a null goal id.
                    ThemedFilterChip(selected = goalId == null, onClick = { goalId = null }, label = { Text("无目标") })
                    planState.goals.forEach { goal ->
                        ThemedFilterChip(selected = goalId == goal.id, onClick = { goalId = goal.id }, label = { Text(goal.name) })
                    }
                }
                Text("优先级", style = MaterialTheme.typography.labelLarge)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    PriorityLabels.forEach { (value, label) ->
                        ThemedFilterChip(selected = priority == value, onClick = { priority = value }, label = { Text(label) })
                    }
                }
                // The plan date cannot be cleared, because a null from the picker is ignored.
                DateField(label = "计划日期", date = scheduledDate, onDateChange = { if (it != null) scheduledDate = it })
                // Clearing the deadline hides the deadline reminder row below but keeps its
                // switch, which hasDeadlineReminder then ignores.
                DateField(label = "截止日期", date = deadline, onDateChange = { deadline = it }, clearable = true)
                ReminderRow(
                    label = "计划日提醒",
                    checked = planReminder,
                    onCheckedChange = { planReminder = it },
                    time = planReminderTime,
                    onTimeChange = { planReminderTime = it },
                )
                if (deadline != null) {
                    ReminderRow(
                        label = "DDL 前一天提醒",
                        checked = deadlineReminder,
                        onCheckedChange = { deadlineReminder = it },
                        time = deadlineReminderTime,
                        onTimeChange = { deadlineReminderTime = it },
                    )
                }
            }
        },
        confirmButton = {
            ThemedTextButton(
                enabled = canSave,
                onClick = {
                    val reminderAt = planTime?.takeIf { planReminder }
                        ?.let { scheduledDate.atTime(it).atZone(zone).toInstant().toEpochMilli() }
                    val deadlineReminderAt = deadlineTime?.takeIf { hasDeadlineReminder }
                        ?.let { deadline?.minusDays(1)?.atTime(it)?.atZone(zone)?.toInstant()?.toEpochMilli() }
                    // An unsaved draft (id 0, from the assistant) is added like a new task.
                    if (task == null || task.id == 0L) {
                        // Both reminders are epoch millis in the system zone. The plan reminder is
                        // the plan date at its time, and the deadline reminder is the day before
                        // the deadline at its time. For example, a deadline on day D with 20:00
                        // gives 20:00 local on D−1. A new task is added with a null third
                        // argument.
                        viewModel.addTask(
                            title, notes, null, goalId, estimated ?: 0, scheduledDate, deadline, priority,
                            reminderAt, deadlineReminderAt,
                        )
                    } else {
                        // An update keeps the task's existing parentTaskId, because the form has
                        // no field for it.
                        viewModel.updateTask(
                            task, title, notes, task.parentTaskId, goalId, estimated ?: 0, scheduledDate, deadline,
                            priority, reminderAt, deadlineReminderAt,
                        )
                    }
                    onDismiss()
                },
            ) { saveButtonLabel() }
        },
        dismissButton = { ThemedTextButton(onClick = onDismiss) { dismissButtonLabel() } },
    )
}

@Composable
private fun ReminderRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    time: String,
    onTimeChange: (String) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The label takes the free width, and the time field only appears while the switch is on.
        Text(label, modifier = Modifier.weight(1f))
        if (checked) {
            // Only digits and ':' up to five characters get through. Whether the text is a valid
            // time is decided by the parse in the editor.
            OutlinedTextField(
                value = time,
                onValueChange = { onTimeChange(it.filter { c -> c.isDigit() || c == ':' }.take(5)) },
                modifier = Modifier.weight(1f),
                singleLine = true,
                placeholder = { Text("08:00") },
            )
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

/** A button showing the date; it opens the date picker. clearable adds a "清除" choice. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DateField(label: String, date: LocalDate?, onDateChange: (LocalDate?) -> Unit, clearable: Boolean = false) {
    // Each field has its own picker flag, so the two date buttons in the editor open separate
    // dialogs.
    var picking by remember { mutableStateOf(false) }
    ThemedOutlinedButton(onClick = { picking = true }, modifier = Modifier.fillMaxWidth()) {
        Text("$label：${date?.format(DateFormatter) ?: "未设置"}")
    }
    // Converting to UTC midnight and reading back in UTC keeps the same calendar day whatever the
    // device zone is. Using the system zone for one side could shift the date by a day.
    if (picking) {
        // The picker works in UTC midnight millis.
        val pickerState = rememberDatePickerState(
            initialSelectedDateMillis = date?.atStartOfDay(ZoneOffset.UTC)?.toInstant()?.toEpochMilli(),
        )
        // Confirming with nothing selected closes the picker and leaves the date as it was.
        DatePickerDialog(
            onDismissRequest = { picking = false },
            confirmButton = {
                ThemedTextButton(onClick = {
                    pickerState.selectedDateMillis?.let { onDateChange(Instant.ofEpochMilli(it).atZone(ZoneOffset.UTC).toLocalDate()) }
                    picking = false
                }) { Text("确定") }
            },
            dismissButton = {
                Row {
                    // Only a clearable field offers 清除, which reports null.
                    if (clearable) {
                        ThemedTextButton(onClick = {
                            onDateChange(null)
                            picking = false
                        }) { Text("清除") }
                    }
                    ThemedTextButton(onClick = { picking = false }) { dismissButtonLabel() }
                }
            },
        ) {
            DatePicker(state = pickerState)
        }
    }
}

/** Chooses 番茄钟 (a preset or custom length) or 不限时, then starts the timer. */
@Composable
private fun FocusSetupDialog(task: StudyTaskEntity, onDismiss: () -> Unit, onStart: (FocusTimerState) -> Unit) {
    var mode by rememberSaveable { mutableStateOf(FocusMode.Pomodoro) }
    // The picker starts on the 25-minute preset.
    var preset by rememberSaveable { mutableIntStateOf(25) }
    var custom by rememberSaveable { mutableStateOf("") }
    // With the custom option chosen, empty text or 0 gives null, which disables the start button.
    val pomodoroMinutes = if (preset == CustomPomodoroOption) custom.toIntOrNull()?.takeIf { it > 0 } else preset
    // Starting sets totalSeconds and remainingSeconds to minutes × 60, so 25 becomes 1500. An
    // unlimited timer uses 0. Both start running now with no elapsed time.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = LocalStudyTheme.current.dialogContainerColor,
        title = { Text("专注：${task.title}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The chosen mode is later converted by name with FocusTimerMode.valueOf. A
                    // FocusMode entry with no FocusTimerMode of the same name would throw
                    // IllegalArgumentException there.
                    FocusMode.entries.forEach {
                        ThemedFilterChip(selected = mode == it, onClick = { mode = it }, label = { Text(it.label) })
                    }
                }
                if (mode == FocusMode.Pomodoro) {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        (PomodoroPresetMinutes + CustomPomodoroOption).forEach { option ->
                            ThemedFilterChip(
                                selected = preset == option,
                                onClick = { preset = option },
                                label = { Text(if (option == CustomPomodoroOption) "自定义" else "$option 分钟") },
                            )
                        }
                    }
                    if (preset == CustomPomodoroOption) {
                        OutlinedTextField(
                            value = custom,
                            onValueChange = { custom = it.filter(Char::isDigit).take(3) },
                            singleLine = true,
                            label = { Text("专注分钟") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        )
                    }
                }
            }
        },
        confirmButton = {
            ThemedTextButton(
                enabled = mode == FocusMode.Unlimited || pomodoroMinutes != null,
                onClick = {
                    val total = if (mode == FocusMode.Pomodoro) (pomodoroMinutes ?: 0) * 60 else 0
                    onStart(
                        FocusTimerState(
                            taskId = task.id,
                            taskTitle = task.title,
                            mode = FocusTimerMode.valueOf(mode.name),
                            totalSeconds = total,
                            remainingSeconds = total,
                            elapsedSeconds = 0,
                            runningSinceMillis = System.currentTimeMillis(),
                            isRunning = true,
                        )
                    )
                },
            ) { Text("开始专注") }
        },
        dismissButton = { ThemedTextButton(onClick = onDismiss) { dismissButtonLabel() } },
    )
}

/**
 * The running timer. The shown time is worked out from the stored anchor each second, so it stays
 * right after a restart; finishing records the session and stops the alarm.
 */
@Composable
private fun FocusTimerDialog(
    viewModel: StudyPlannerViewModel,
    timer: FocusTimerState,
    onTimerChange: (FocusTimerState?) -> Unit,
) {
    // Used for the store and alarm calls in the buttons.
    val context = LocalContext.current
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Only this tick changes between seconds; the shown state is recomputed from timer and now.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect restarts whenever the host passes a new timer, for example after pause or resume.
    // A paused timer does not tick at all, and a countdown stops once the state resolved at the
    // current time is no longer running.
    LaunchedEffect(timer) {
        // A countdown stops ticking once it reaches zero.
        while (timer.resolved(maxOf(now, timer.runningSinceMillis)).isRunning) {
            delay(1_000)
            now = System.currentTimeMillis()
        }
    }
    // maxOf keeps the resolve time from falling before the anchor if the clock reads earlier than
    // runningSinceMillis.
    val shown = timer.resolved(maxOf(now, timer.runningSinceMillis))
    val countdown = timer.mode == FocusTimerMode.Pomodoro
    // A countdown shows the time remaining and an unlimited session shows the time elapsed.
    val seconds = if (countdown) shown.remainingSeconds else shown.elapsedSeconds
    val timeUp = countdown && shown.remainingSeconds <= 0
    AlertDialog(
        // The timer is left only through its buttons, so a stray tap cannot lose a session.
        onDismissRequest = {},
        containerColor = LocalStudyTheme.current.dialogContainerColor,
        title = { Text(if (countdown) "番茄钟" else "不限时专注") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(timer.taskTitle, style = MaterialTheme.typography.bodyMedium)
                // Minutes are not wrapped into hours, so 1499 s shows "24:59" and 3725 s shows
                // "62:05".
                Text(
                    "%02d:%02d".format(seconds / 60, seconds % 60),
                    style = MaterialTheme.typography.displayMedium,
                )
                // A countdown that reaches zero stays open with this hint until the user finishes
                // or gives up.
                if (timeUp) Text("时间到，记得记录这次专注")
            }
        },
        confirmButton = {
            ThemedTextButton(onClick = {
                val finished = FocusTimerStore.complete(context)
                PomodoroAlarm.stop(context)
                FocusTimerStore.clear(context)
                if (finished != null) {
                    // The card's task carries the goal; a task no longer listed is recorded by id.
                    val task = uiState.allTasks.firstOrNull { it.id == finished.taskId }
                        ?: StudyTaskEntity(id = finished.taskId, goalId = null, title = finished.taskTitle, estimatedMinutes = 0, scheduledDate = null)
                    // The finished state from FocusTimerStore.complete is taken before the alarm
                    // is stopped and the store cleared. Its elapsed seconds are floored to
                    // minutes, so 89 s records 1 minute. A null result records nothing but still
                    // closes the dialog.
                    viewModel.recordFocusSession(task, finished.elapsedSeconds / 60)
                }
                onTimerChange(null)
            }) { Text("结束并记录") }
        },
        dismissButton = {
            Row {
                // Giving up stops the alarm and clears the store without recording anything.
                ThemedTextButton(onClick = {
                    PomodoroAlarm.stop(context)
                    FocusTimerStore.clear(context)
                    onTimerChange(null)
                }) { Text("放弃") }
                // Once time is up, pause and resume are hidden, leaving only finish and give up.
                if (!timeUp) {
                    // The branch follows the stored running flag, not the resolved state, so the
                    // button matches the last pause or resume.
                    if (timer.isRunning) {
                        ThemedTextButton(onClick = {
                            // A paused state only cancels the alarm; stop would end the session.
                            val paused = FocusTimerStore.pause(context)
                            if (paused != null) PomodoroAlarm.start(context, paused)
                            onTimerChange(paused)
                        }) { Text("暂停") }
                    } else {
                        // A null result from resume closes the dialog, because onTimerChange
                        // receives null.
                        ThemedTextButton(onClick = {
                            val resumed = FocusTimerStore.resume(context)
                            if (resumed != null) startPomodoroAlarm(context, resumed)
                            onTimerChange(resumed)
                        }) { Text("继续") }
                    }
                }
            }
        },
    )
}
