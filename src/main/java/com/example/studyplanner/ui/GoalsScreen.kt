/*
 * Renders the goals page from the view model's goals state: a lazy list of goal cards, each able
 * to expand into its tasks under a per-goal filter, plus a button that imports goals and tasks
 * from a picked file. Each dialog (add, edit, delete, clear unfinished, merge with another goal)
 * is driven by one state holder that is non-null or true while it shows, and each dialog closes by
 * resetting that holder. File import and merge-from-file start a document picker, then launch a
 * flow with the picked URI. The import preview and file-merge preview dialogs appear whenever the
 * view model's state holds a preview. The screen does not open them itself. readGoalTaskImportText
 * reads a picked file as text and refuses it once it grows past MaxGoalTaskImportBytes.
 */
package com.example.studyplanner.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.FileOpen
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.studyplanner.data.importer.GoalTaskImportPayload
import com.example.studyplanner.data.importer.MaxGoalTaskImportBytes
import com.example.studyplanner.data.model.GoalEntity
import com.example.studyplanner.data.model.GoalProgress
import com.example.studyplanner.data.model.GoalStatus
import com.example.studyplanner.ui.theme.LocalStudyTheme
import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// The document picker is not told the exact type, since many providers label .json files as
// octet-stream or plain text.
private val GoalTaskImportMimeTypes = arrayOf("application/json", "text/plain", "application/octet-stream")

/** 目标页面：目标卡片、进度与展开的任务，以及目标的新建、编辑、删除、合并和文件导入。 */
@Composable
fun GoalsScreen(viewModel: StudyPlannerViewModel) {
    // Lifecycle-aware collection stops while the screen is below STARTED and resumes with the
    // latest state, so every read below sees the newest snapshot.
    val state by viewModel.goalsUiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val theme = LocalStudyTheme.current

    // Each of these dialog holders is local UI state that survives recomposition. Setting a goal
    // holder opens its dialog, and setting it back to null closes it.
    var showAddGoal by remember { mutableStateOf(false) }
    var editingGoal by remember { mutableStateOf<GoalEntity?>(null) }
    var deletingGoal by remember { mutableStateOf<GoalEntity?>(null) }
    var clearingGoal by remember { mutableStateOf<GoalEntity?>(null) }
    var mergingGoal by remember { mutableStateOf<GoalEntity?>(null) }
    // Stored before the merge picker is launched, because the picker callback only receives the
    // URI and must look up which goal the file merges into.
    var fileMergeTarget by remember { mutableStateOf<GoalEntity?>(null) }
    // Both are replaced with new immutable collections rather than mutated, so that assigning them
    // triggers recomposition. Goals with no filter entry fall back to Unfinished when read below.
    var expandedGoalIds by remember { mutableStateOf(emptySet<Long>()) }
    var taskFilters by remember { mutableStateOf(emptyMap<Long, GoalTaskFilter>()) }

    // Plain goal entities, used for duplicate-name checks, the merge candidates and the "more than
    // one goal" test that enables goal merging.
    val goals = state.goalProgress.map { it.goal }

    // A cancelled picker returns a null URI, so nothing is launched. The import runs in the
    // composition's scope, which is cancelled if the screen leaves the composition.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { importGoalTasksFlow(viewModel, context, uri) }
    }
    // The callback captures fileMergeTarget as it is when the picker returns. It only launches
    // when both the URI and a target are present.
    val mergeLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val target = fileMergeTarget
        if (uri != null && target != null) scope.launch { mergeGoalTasksFlow(context, uri, viewModel, target) }
    }

    // The actions object from the host is handed to every child TaskCard, so task operations
    // inside expanded goals go through one shared handler.
    TaskActionsHost(viewModel = viewModel) { actions ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                ScreenHeader(
                    title = "学习目标",
                    subtitle = "共 ${state.goalProgress.size} 个目标",
                    actionLabel = "新建目标",
                    onAction = { showAddGoal = true },
                )
            }
            item {
                // Disabled while an import is running, which keeps a second picker from starting
                // another import on top of the first.
                ThemedOutlinedButton(
                    onClick = { importLauncher.launch(GoalTaskImportMimeTypes) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !state.importInProgress,
                ) {
                    Icon(Icons.Outlined.FileOpen, contentDescription = null)
                    Text("从文件导入目标与任务", modifier = Modifier.padding(start = 6.dp))
                }
            }
            // The header and import button stay visible above the empty state. The empty state's
            // primary styling is switched off under the forest theme.
            if (state.goalProgress.isEmpty()) {
                item {
                    EmptyState(
                        title = "还没有学习目标",
                        subtitle = "新建一个目标，或从 JSON 文件导入目标与任务。",
                        actionLabel = "新建目标",
                        onAction = { showAddGoal = true },
                        primaryAction = !theme.isForest,
                    )
                }
            }
            // Goals are emitted in the order the state lists them. Each goal adds its card and,
            // when it is expanded, its task rows to the same flat list.
            state.goalProgress.forEach { progress ->
                val goal = progress.goal
                val expanded = goal.id in expandedGoalIds
                val filter = taskFilters[goal.id] ?: GoalTaskFilter.Unfinished
                // Keys include the goal id, and task keys include both ids. This keeps keys unique
                // across the whole list, and keeps item state attached to the right row when goals
                // reorder.
                item(key = "goal-${goal.id}") {
                    GoalCard(
                        progress = progress,
                        expanded = expanded,
                        filter = filter,
                        onToggleExpanded = {
                            expandedGoalIds = if (expanded) expandedGoalIds - goal.id else expandedGoalIds + goal.id
                        },
                        onFilterChange = { taskFilters = taskFilters + (goal.id to it) },
                        onEdit = { editingGoal = goal },
                        onDelete = { deletingGoal = goal },
                        onClearUnfinished = { clearingGoal = goal },
                        onMergeGoal = { mergingGoal = goal },
                        onMergeFile = {
                            fileMergeTarget = goal
                            mergeLauncher.launch(GoalTaskImportMimeTypes)
                        },
                        canMergeGoal = goals.size > 1,
                    )
                }
                // Task rows exist only for expanded goals. A goal with no entry in tasksByGoalId
                // is treated as having no tasks.
                if (expanded) {
                    val tasks = filterAndSortGoalTasks(state.tasksByGoalId[goal.id].orEmpty(), filter)
                    // The wording depends on the filter. Under Unfinished an empty list means
                    // nothing is left to do, and under any other filter it is described as the
                    // goal having no tasks.
                    if (tasks.isEmpty()) {
                        item(key = "goal-${goal.id}-empty") {
                            Text(
                                if (filter == GoalTaskFilter.Unfinished) "没有未完成的任务" else "这个目标还没有任务",
                                modifier = Modifier.padding(start = 16.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    // The lastIndex test comes first, so a single task (index 0 is also lastIndex)
                    // is Bottom, not Top. With three tasks, indexes 0, 1 and 2 become Top, Middle
                    // and Bottom.
                    itemsIndexed(tasks, key = { _, task -> "goal-${goal.id}-task-${task.id}" }) { index, task ->
                        val position = when {
                            index == tasks.lastIndex -> GoalTaskGroupPosition.Bottom
                            index == 0 -> GoalTaskGroupPosition.Top
                            else -> GoalTaskGroupPosition.Middle
                        }
                        // goalName is null because the row is already drawn beneath its own goal
                        // card.
                        TaskCard(
                            task = task,
                            goalName = null,
                            actions = actions,
                            presentation = TaskCardPresentation.GoalChild,
                            // Children are indented under their goal; the last one leaves room
                            // before the next goal card.
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(
                                    start = 16.dp,
                                    bottom = if (position == GoalTaskGroupPosition.Bottom) 8.dp else 0.dp,
                                ),
                        )
                    }
                }
            }
        }
    }

    // Creation passes every existing name, so the editor disables saving when the new name
    // collides with any goal.
    if (showAddGoal) {
        GoalEditorDialog(
            goal = null,
            existingNames = goals.map { it.name },
            onDismiss = { showAddGoal = false },
            onSave = { name, description, deadline, priority, status ->
                viewModel.addGoal(name, description, deadline, priority, status)
                showAddGoal = false
            },
        )
    }
    // The goal being edited is left out of existingNames, so saving without renaming is not
    // flagged as a duplicate of itself.
    editingGoal?.let { goal ->
        GoalEditorDialog(
            goal = goal,
            existingNames = goals.filter { it.id != goal.id }.map { it.name },
            onDismiss = { editingGoal = null },
            onSave = { name, description, deadline, priority, status ->
                viewModel.updateGoal(goal, name, description, deadline, priority, status)
                editingGoal = null
            },
        )
    }
    // The default comes from the stored setting. The dialog remembers its first value per goal id,
    // so re-reading the setting on recomposition does not undo the user's pick.
    deletingGoal?.let { goal ->
        DeleteGoalDialog(
            goal = goal,
            defaultBehavior = context.goalDeletionBehaviorSetting(),
            onDismiss = { deletingGoal = null },
            onConfirm = { behavior ->
                viewModel.deleteGoal(goal, behavior == GoalDeletionBehavior.DeleteTasks)
                deletingGoal = null
            },
        )
    }
    // The confirm text promises that completed tasks and study records are kept. Only
    // deleteUnfinishedTasksForGoal runs here.
    clearingGoal?.let { goal ->
        AlertDialog(
            onDismissRequest = { clearingGoal = null },
            containerColor = theme.dialogContainerColor,
            title = { Text("清空未完成任务") },
            text = { Text("将删除“${goal.name}”中全部未完成的任务，已完成的任务和学习记录会保留。") },
            confirmButton = {
                ThemedTextButton(onClick = {
                    viewModel.deleteUnfinishedTasksForGoal(goal)
                    clearingGoal = null
                }) { Text("清空") }
            },
            dismissButton = { ThemedTextButton(onClick = { clearingGoal = null }) { dismissButtonLabel() } },
        )
    }
    // The goal itself is removed from the candidates, so a goal cannot be merged into itself.
    mergingGoal?.let { goal ->
        MergeGoalsDialog(
            goalA = goal,
            candidates = goals.filter { it.id != goal.id },
            onDismiss = { mergingGoal = null },
            onConfirm = { goalB, mergedName ->
                viewModel.mergeGoals(goal, goalB, mergedName)
                mergingGoal = null
            },
        )
    }
    // Shown whenever the view model exposes a preview. Dismissing or cancelling hands control back
    // to the view model, and confirming is blocked while an import is in progress.
    state.importPreview?.let { payload ->
        AlertDialog(
            onDismissRequest = ClearGoalTaskImport(viewModel),
            containerColor = theme.dialogContainerColor,
            title = { Text("导入预览") },
            text = { GoalTaskImportPreview(payload) },
            confirmButton = {
                ThemedTextButton(onClick = ConfirmGoalTaskImport(viewModel), enabled = !state.importInProgress) {
                    Text("导入")
                }
            },
            dismissButton = {
                ThemedTextButton(onClick = ClearGoalTaskImport(viewModel)) { dismissButtonLabel() }
            },
        )
    }
    // The choice and custom name are remembered per preview. A new preview resets the choice to
    // the target's own name and clears the custom text.
    state.fileMergePreview?.let { preview ->
        val confirmMerge = ConfirmGoalTaskMergeRef(viewModel)
        var nameChoice by remember(preview) { mutableStateOf(MergeGoalNameChoice.A) }
        var customName by remember(preview) { mutableStateOf("") }
        // A Custom choice can yield an empty or blank name. The merge button stays disabled until
        // the name has non-blank text and no import is running.
        val mergedName = when (nameChoice) {
            MergeGoalNameChoice.A -> preview.targetGoal.name
            MergeGoalNameChoice.B -> preview.payload.goalName
            MergeGoalNameChoice.Custom -> customName
        }
        AlertDialog(
            onDismissRequest = ClearGoalTaskMergeRef(viewModel),
            containerColor = theme.dialogContainerColor,
            title = { Text("合并文件到“${preview.targetGoal.name}”") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The same summary as the import preview, so the user sees the file's task
                    // count, minutes and date range before merging.
                    GoalTaskImportSummary(preview.payload)
                    Text("合并后的目标名称", fontWeight = FontWeight.SemiBold)
                    MergeGoalNameChooser(
                        nameA = preview.targetGoal.name,
                        nameB = preview.payload.goalName,
                        choice = nameChoice,
                        customName = customName,
                        onChoiceChange = { nameChoice = it },
                        onCustomNameChange = { customName = it },
                    )
                }
            },
            confirmButton = {
                ThemedTextButton(
                    onClick = { confirmMerge(mergedName) },
                    enabled = mergedName.isNotBlank() && !state.importInProgress,
                ) { Text("合并") }
            },
            dismissButton = {
                ThemedTextButton(onClick = ClearGoalTaskMergeRef(viewModel)) { dismissButtonLabel() }
            },
        )
    }
}

/** 单个目标卡片：名称、状态、进度与操作；点击展开该目标的任务筛选。 */
@Composable
private fun GoalCard(
    progress: GoalProgress,
    expanded: Boolean,
    filter: GoalTaskFilter,
    onToggleExpanded: () -> Unit,
    onFilterChange: (GoalTaskFilter) -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onClearUnfinished: () -> Unit,
    onMergeGoal: () -> Unit,
    onMergeFile: () -> Unit,
    canMergeGoal: Boolean,
) {
    // Each card owns its overflow menu state, so opening one card's menu does not affect the
    // others.
    val goal = progress.goal
    val theme = LocalStudyTheme.current
    var menuOpen by remember { mutableStateOf(false) }
    // Guarded so a goal without tasks shows an empty bar instead of dividing by zero.
    val fraction = if (progress.taskCount > 0) progress.completedCount.toFloat() / progress.taskCount else 0f
    // The whole card surface toggles expansion. The icon buttons inside handle their own clicks.
    ThemedCardSurface(modifier = Modifier.fillMaxWidth(), dimContent = !theme.isForest, onClick = onToggleExpanded) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(goal.name, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
                    // listOfNotNull drops the deadline part when there is none, giving e.g. "进行中 ·
                    // 优先级 高" without the trailing DDL segment.
                    Text(
                        listOfNotNull(
                            goal.status.label(),
                            "优先级 ${priorityLabel(goal.priority)}",
                            goal.deadline?.let { "DDL ${it.format(CompactDateFormatter)}" },
                        ).joinToString(" · "),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Edit and delete only report the click upward. The screen sets its dialog holders
                // in response.
                TaskActionIconButton(icon = Icons.Outlined.Edit, contentDescription = "编辑目标", onClick = onEdit)
                TaskActionIconButton(icon = Icons.Outlined.Delete, contentDescription = "删除目标", onClick = onDelete)
                Box {
                    TaskActionIconButton(
                        icon = Icons.Outlined.MoreVert,
                        contentDescription = "更多目标操作",
                        onClick = { menuOpen = true },
                    )
                    // Each item closes the menu before calling its handler, so the menu is gone
                    // when the resulting dialog or picker appears.
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        DropdownMenuItem(
                            text = { Text("清空未完成任务") },
                            onClick = { menuOpen = false; onClearUnfinished() },
                        )
                        // Disabled when there is only one goal, since there would be no candidate
                        // to merge with.
                        DropdownMenuItem(
                            text = { Text("与另一个目标合并") },
                            enabled = canMergeGoal,
                            onClick = { menuOpen = false; onMergeGoal() },
                        )
                        // Always enabled. The picker launched by the screen supplies the other
                        // side of the merge.
                        DropdownMenuItem(
                            text = { Text("与目标任务文件合并") },
                            onClick = { menuOpen = false; onMergeFile() },
                        )
                    }
                }
            }
            // A blank description takes no row at all.
            if (goal.description.isNotBlank()) {
                Text(goal.description, style = MaterialTheme.typography.bodyMedium)
            }
            // The fraction is completedCount divided by taskCount, e.g. 3 done of 4 gives 0.75. A
            // goal with no tasks gives 0.
            LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
            // The archived count is appended only when it is above zero.
            Text(
                "已完成 ${progress.completedCount}/${progress.taskCount} · 学习 ${progress.studyMinutes} 分钟" +
                    if (progress.archivedTaskCount > 0) " · 已归档 ${progress.archivedTaskCount}" else "",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Filter chips appear only on expanded cards, and choosing one reports the option to
            // the screen, which stores it per goal id.
            if (expanded) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    GoalTaskFilter.entries.forEach { option ->
                        ThemedFilterChip(
                            selected = filter == option,
                            onClick = { onFilterChange(option) },
                            label = { Text(option.label) },
                        )
                    }
                }
            }
        }
    }
}

/** 新建或编辑目标；名称为空或与其他目标重名时不能保存。 */
@Composable
private fun GoalEditorDialog(
    goal: GoalEntity?,
    existingNames: List<String>,
    onDismiss: () -> Unit,
    onSave: (name: String, description: String, deadline: LocalDate?, priority: Int, status: GoalStatus) -> Unit,
) {
    // Every field is keyed by the goal id, so switching the dialog to another goal (or to
    // creation, id null) reinitialises the fields instead of keeping stale edits.
    var name by remember(goal?.id) { mutableStateOf(goal?.name ?: "") }
    var description by remember(goal?.id) { mutableStateOf(goal?.description ?: "") }
    var deadlineText by remember(goal?.id) { mutableStateOf(goal?.deadline?.toString() ?: "") }
    // New goals start at priority 1, which priorityLabel shows as low, and at the Active status.
    var priority by remember(goal?.id) { mutableStateOf(goal?.priority ?: 1) }
    var status by remember(goal?.id) { mutableStateOf(goal?.status ?: GoalStatus.Active) }
    // Compared trimmed, the form the repository stores.
    val duplicate = name.trim().isNotEmpty() && existingNames.any { it == name.trim() }
    // The deadline must parse as an ISO local date. Any text LocalDate.parse rejects, such as one
    // using slashes, yields null instead of throwing.
    val deadline = deadlineText.trim().takeIf { it.isNotEmpty() }?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
    // Blank text means no deadline and is valid. Only non-blank text that failed to parse counts
    // as invalid.
    val deadlineInvalid = deadlineText.isNotBlank() && deadline == null
    // Saving needs a non-blank, non-duplicate name and either no deadline or a parsable one. On
    // save the name is trimmed, but the description is passed as typed.
    val canSave = name.isNotBlank() && !duplicate && !deadlineInvalid

    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = LocalStudyTheme.current.dialogContainerColor,
        title = { Text(if (goal == null) "新建目标" else "编辑目标") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("目标名称") },
                    isError = duplicate,
                    supportingText = if (duplicate) ({ Text("已存在同名目标") }) else null,
                )
                OutlinedTextField(
                    value = description,
                    onValueChange = { description = it },
                    modifier = Modifier.fillMaxWidth(),
                    maxLines = 4,
                    label = { Text("目标描述") },
                )
                // The field keeps the raw text, and the parsed deadline above is recomputed from
                // it on every recomposition.
                OutlinedTextField(
                    value = deadlineText,
                    onValueChange = { deadlineText = it },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    label = { Text("截止日期（可留空）") },
                    placeholder = { Text("YYYY-MM-DD") },
                    isError = deadlineInvalid,
                    supportingText = if (deadlineInvalid) ({ Text("请按 YYYY-MM-DD 填写") }) else null,
                )
                Text("优先级", style = MaterialTheme.typography.labelLarge)
                // Levels 1 to 3 are the values priorityLabel names distinctly.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    (1..3).forEach { level ->
                        ThemedFilterChip(
                            selected = priority == level,
                            onClick = { priority = level },
                            label = { Text(priorityLabel(level)) },
                        )
                    }
                }
                Text("状态", style = MaterialTheme.typography.labelLarge)
                // Horizontally scrollable, so every GoalStatus chip stays reachable on narrow
                // screens.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    GoalStatus.entries.forEach { option ->
                        ThemedFilterChip(
                            selected = status == option,
                            onClick = { status = option },
                            label = { Text(option.label()) },
                        )
                    }
                }
            }
        },
        confirmButton = {
            ThemedTextButton(
                onClick = { onSave(name.trim(), description, deadline, priority, status) },
                enabled = canSave,
            ) { saveButtonLabel() }
        },
        dismissButton = { ThemedTextButton(onClick = onDismiss) { dismissButtonLabel() } },
    )
}

/** 删除目标前选择其任务的去留，默认项来自设置。 */
@Composable
private fun DeleteGoalDialog(
    goal: GoalEntity,
    defaultBehavior: GoalDeletionBehavior,
    onDismiss: () -> Unit,
    onConfirm: (GoalDeletionBehavior) -> Unit,
) {
    // Keyed by goal id, so opening the dialog for another goal starts again from the stored
    // default.
    var behavior by remember(goal.id) { mutableStateOf(defaultBehavior) }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = LocalStudyTheme.current.dialogContainerColor,
        title = { Text("删除目标“${goal.name}”") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // One radio row per deletion behaviour, showing its label and description. The
                // order follows the enum's declaration.
                GoalDeletionBehavior.entries.forEach { option ->
                    RadioRow(selected = behavior == option, onClick = { behavior = option }) {
                        Column {
                            Text(option.label)
                            Text(
                                option.description,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        },
        confirmButton = { ThemedTextButton(onClick = { onConfirm(behavior) }) { Text("删除") } },
        dismissButton = { ThemedTextButton(onClick = onDismiss) { dismissButtonLabel() } },
    )
}

/** 把目标 B 并入目标 A，合并后的名称取 A、B 或自定义。 */
@Composable
private fun MergeGoalsDialog(
    goalA: GoalEntity,
    candidates: List<GoalEntity>,
    onDismiss: () -> Unit,
    onConfirm: (goalB: GoalEntity, mergedName: String) -> Unit,
) {
    // No goal B is chosen at first, and confirming stays disabled until one is selected.
    var goalB by remember(goalA.id) { mutableStateOf<GoalEntity?>(null) }
    var nameChoice by remember(goalA.id) { mutableStateOf(MergeGoalNameChoice.A) }
    var customName by remember(goalA.id) { mutableStateOf("") }
    // With choice B and no goal B yet, the name is empty, which also keeps confirm disabled.
    val mergedName = when (nameChoice) {
        MergeGoalNameChoice.A -> goalA.name
        MergeGoalNameChoice.B -> goalB?.name.orEmpty()
        MergeGoalNameChoice.Custom -> customName
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = LocalStudyTheme.current.dialogContainerColor,
        title = { Text("与另一个目标合并") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Goal A is the survivor. The candidate picked as B is the one whose tasks and
                // records move into A.
                Text("选择要并入“${goalA.name}”的目标，其任务和学习记录会移到“${goalA.name}”，随后删除该目标。")
                // Selection compares ids, so the chosen row stays marked even if a new candidate
                // list brings different instances.
                candidates.forEach { candidate ->
                    RadioRow(selected = goalB?.id == candidate.id, onClick = { goalB = candidate }) {
                        Text(candidate.name)
                    }
                }
                Text("合并后的目标名称", fontWeight = FontWeight.SemiBold)
                // Until B is picked, the B option is labelled with a placeholder. Choosing that
                // option still yields an empty name, as noted above.
                MergeGoalNameChooser(
                    nameA = goalA.name,
                    nameB = goalB?.name ?: "目标 B",
                    choice = nameChoice,
                    customName = customName,
                    onChoiceChange = { nameChoice = it },
                    onCustomNameChange = { customName = it },
                )
            }
        },
        confirmButton = {
            ThemedTextButton(
                onClick = { goalB?.let { onConfirm(it, mergedName) } },
                enabled = goalB != null && mergedName.isNotBlank(),
            ) { Text("合并") }
        },
        dismissButton = { ThemedTextButton(onClick = onDismiss) { dismissButtonLabel() } },
    )
}

/**
 * Shared by goal-to-goal and file merges. It only renders the choice, and the callers hold the
 * state and compute the final name.
 */
@Composable
private fun MergeGoalNameChooser(
    nameA: String,
    nameB: String,
    choice: MergeGoalNameChoice,
    customName: String,
    onChoiceChange: (MergeGoalNameChoice) -> Unit,
    onCustomNameChange: (String) -> Unit,
) {
    MergeGoalNameChoice.entries.forEach { option ->
        RadioRow(selected = choice == option, onClick = { onChoiceChange(option) }) {
            Text(
                when (option) {
                    MergeGoalNameChoice.A -> nameA
                    MergeGoalNameChoice.B -> nameB
                    MergeGoalNameChoice.Custom -> "自定义名称"
                }
            )
        }
    }
    // The text field appears only for Custom. The typed name is kept when switching away, since
    // the state belongs to the caller.
    if (choice == MergeGoalNameChoice.Custom) {
        OutlinedTextField(
            value = customName,
            onValueChange = onCustomNameChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            label = { Text("目标名称") },
        )
    }
}

/**
 * The whole row is one selectable element with the radio role. The RadioButton's own onClick is
 * null, so it does not take clicks itself and accessibility services see a single control.
 */
@Composable
private fun RadioRow(selected: Boolean, onClick: () -> Unit, content: @Composable () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Box(modifier = Modifier.padding(start = 8.dp)) { content() }
    }
}

/** 导入预览：目标信息、任务汇总和任务列表。 */
@Composable
private fun GoalTaskImportPreview(payload: GoalTaskImportPayload) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Shows the goal's name, description, priority and deadline from the file, then the same
        // task summary used by the merge preview.
        Text(payload.goalName, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium)
        if (payload.goalDescription.isNotBlank()) Text(payload.goalDescription)
        Text(
            listOfNotNull(
                "优先级 ${priorityLabel(payload.goalPriority)}",
                payload.goalDeadline?.let { "DDL ${it.format(CompactDateFormatter)}" },
            ).joinToString(" · "),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        GoalTaskImportSummary(payload)
    }
}

@Composable
private fun GoalTaskImportSummary(payload: GoalTaskImportPayload) {
    // The total comes from the payload's totalEstimatedMinutes, not from summing the rows listed
    // below.
    Text("共 ${payload.tasks.size} 个任务，预计 ${payload.totalEstimatedMinutes} 分钟")
    val first = payload.earliestScheduledDate
    val last = payload.latestScheduledDate
    // The date range is shown only when both earliest and latest scheduled dates exist.
    if (first != null && last != null) {
        Text("计划日期 ${first.format(CompactDateFormatter)} – ${last.format(CompactDateFormatter)}")
    }
    // Each task shows as "· title（N 分钟）". The date part is inserted before the closing bracket
    // only when the task has a scheduled date.
    payload.tasks.forEach { task ->
        Text(
            "· ${task.title}（${task.estimatedMinutes} 分钟" +
                (task.scheduledDate?.let { "，${it.format(CompactDateFormatter)}" } ?: "") + "）",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * An exhaustive when, so adding a GoalStatus value requires a label here before it compiles.
 */
private fun GoalStatus.label(): String = when (this) {
    GoalStatus.Active -> "进行中"
    GoalStatus.Paused -> "已暂停"
    GoalStatus.Completed -> "已完成"
    GoalStatus.Archived -> "已归档"
}

/**
 * Only 3 and 2 map to high and medium. Every other value, including 1, 0 and out-of-range numbers,
 * shows as low.
 */
private fun priorityLabel(priority: Int): String = when (priority) {
    3 -> "高"
    2 -> "中"
    else -> "低"
}

/**
 * Unknown or missing stored names fall back to keeping the tasks, the non-destructive choice.
 */
private fun Context.goalDeletionBehaviorSetting(): GoalDeletionBehavior {
    // Read from private SharedPreferences under the behaviour key. The value is matched against
    // the enum names exactly, so a case difference counts as unknown.
    val stored = getSharedPreferences(BehaviorPreferencesName, Context.MODE_PRIVATE)
        .getString(GoalDeletionBehaviorPreferenceKey, null)
    return GoalDeletionBehavior.entries.firstOrNull { it.name == stored } ?: GoalDeletionBehavior.KeepTasks
}

/**
 * Reads the picked file as UTF-8 on IO, stopping one byte past MaxGoalTaskImportBytes so an
 * oversized file is refused without loading it whole.
 */
internal suspend fun Context.readGoalTaskImportText(uri: Uri): String = withContext(Dispatchers.IO) {
    // A null stream from the resolver becomes an IllegalStateException carrying a user-facing
    // message, rather than a null crash later.
    val input = contentResolver.openInputStream(uri) ?: error("无法读取所选文件")
    val bytes = input.use { stream ->
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        // The loop keeps reading while the bytes so far are within the limit. A file of exactly
        // the limit reads fully and hits end-of-stream. A file of limit+1 bytes ends the loop with
        // size above the limit, so at most one extra buffer beyond the limit is held.
        while (output.size() <= MaxGoalTaskImportBytes) {
            val read = stream.read(buffer)
            if (read < 0) break
            output.write(buffer, 0, read)
        }
        output.toByteArray()
    }
    // Anything past the limit throws IllegalArgumentException with its message. Bytes within the
    // limit are decoded as UTF-8, where malformed sequences become replacement characters rather
    // than errors.
    require(bytes.size <= MaxGoalTaskImportBytes) { "文件不能超过 1 MB" }
    bytes.toString(Charsets.UTF_8)
}
