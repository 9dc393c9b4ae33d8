/*
 * Runs the question-bank feature: a library of folders and banks, and a quiz page for whichever
 * bank the view model has selected. The library page owns its multi-select state as MutableState
 * holders and passes them to the top-level selection helpers. Those helpers add or remove ids and
 * close any open batch dialog. Folder and bank rows reorder through ReorderableRows, whose per-row
 * pointer handlers share a dragged id, an offset and a displayed list that moveDraggedItemIfNeeded
 * rewrites. The quiz page picks its questions with questionsForMode and records answers through
 * the view model. While an answer's feedback shows, it freezes the question order by id so the
 * live lists can change underneath it.
 */
package com.example.studyplanner.ui

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.DragHandle
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material.icons.outlined.Quiz
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material.icons.outlined.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.studyplanner.data.backup.QuestionProgressTransfer
import com.example.studyplanner.data.local.AppDatabase
import com.example.studyplanner.data.model.QuestionBankFolderEntity
import com.example.studyplanner.data.model.QuestionBankSummary
import com.example.studyplanner.data.model.QuestionType
import com.example.studyplanner.data.model.QuestionWithProgress
import com.example.studyplanner.viewmodel.StudyPlannerViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray

// Selection helpers of the library's multi-select; the *Selection classes call them.
internal fun startQuestionLibraryBankSelection(
    questionLibrarySelectionMode: MutableState<Boolean>,
    showQuestionLibraryBatchMoveDialog: MutableState<Boolean>,
    showQuestionLibraryBatchDeleteDialog: MutableState<Boolean>,
    selectedQuestionLibraryBankIds: MutableState<Set<Long>>,
    id: Long,
) {
    // Entering selection always closes both batch dialogs, so a stale dialog cannot act on a
    // changed selection.
    questionLibrarySelectionMode.value = true
    showQuestionLibraryBatchMoveDialog.value = false
    showQuestionLibraryBatchDeleteDialog.value = false
    // Adding an id that is already selected leaves the set unchanged.
    selectedQuestionLibraryBankIds.value = selectedQuestionLibraryBankIds.value + id
}

internal fun startQuestionLibraryFolderSelection(
    questionLibrarySelectionMode: MutableState<Boolean>,
    showQuestionLibraryBatchMoveDialog: MutableState<Boolean>,
    showQuestionLibraryBatchDeleteDialog: MutableState<Boolean>,
    selectedQuestionLibraryFolderIds: MutableState<Set<Long>>,
    id: Long,
) {
    // Same steps as the bank variant, but on the folder id set.
    questionLibrarySelectionMode.value = true
    showQuestionLibraryBatchMoveDialog.value = false
    showQuestionLibraryBatchDeleteDialog.value = false
    selectedQuestionLibraryFolderIds.value = selectedQuestionLibraryFolderIds.value + id
}

internal fun toggleQuestionLibraryBankSelection(
    questionLibrarySelectionMode: MutableState<Boolean>,
    showQuestionLibraryBatchMoveDialog: MutableState<Boolean>,
    showQuestionLibraryBatchDeleteDialog: MutableState<Boolean>,
    selectedQuestionLibraryBankIds: MutableState<Set<Long>>,
    bankId: Long,
) {
    // Toggling also forces selection mode on. Deselecting the last id leaves the mode on; only
    // clearQuestionLibrarySelection turns it off.
    questionLibrarySelectionMode.value = true
    showQuestionLibraryBatchMoveDialog.value = false
    showQuestionLibraryBatchDeleteDialog.value = false
    val ids = selectedQuestionLibraryBankIds.value
    // Writes a new set rather than mutating the old one, so the MutableState sees a changed value
    // and recomposes.
    selectedQuestionLibraryBankIds.value = if (bankId in ids) ids - bankId else ids + bankId
}

internal fun toggleQuestionLibraryFolderSelection(
    questionLibrarySelectionMode: MutableState<Boolean>,
    showQuestionLibraryBatchMoveDialog: MutableState<Boolean>,
    showQuestionLibraryBatchDeleteDialog: MutableState<Boolean>,
    selectedQuestionLibraryFolderIds: MutableState<Set<Long>>,
    id: Long,
) {
    questionLibrarySelectionMode.value = true
    showQuestionLibraryBatchMoveDialog.value = false
    showQuestionLibraryBatchDeleteDialog.value = false
    val ids = selectedQuestionLibraryFolderIds.value
    // Same toggle rule as for banks, applied to the folder id set.
    selectedQuestionLibraryFolderIds.value = if (id in ids) ids - id else ids + id
}

/**
 * Resets all five holders. Called after a batch move or delete, and by the "退出" button.
 */
internal fun clearQuestionLibrarySelection(
    questionLibrarySelectionMode: MutableState<Boolean>,
    selectedQuestionLibraryBankIds: MutableState<Set<Long>>,
    selectedQuestionLibraryFolderIds: MutableState<Set<Long>>,
    showQuestionLibraryBatchMoveDialog: MutableState<Boolean>,
    showQuestionLibraryBatchDeleteDialog: MutableState<Boolean>,
) {
    questionLibrarySelectionMode.value = false
    selectedQuestionLibraryBankIds.value = emptySet()
    selectedQuestionLibraryFolderIds.value = emptySet()
    showQuestionLibraryBatchMoveDialog.value = false
    showQuestionLibraryBatchDeleteDialog.value = false
}

/**
 * Swaps the dragged item with its neighbour once the drag has passed half of the neighbour's
 * height, keeping the finger's offset relative to the item's new slot.
 */
internal fun moveDraggedItemIfNeeded(
    itemKey: (Any?) -> Any,
    draggedItemIdState: MutableState<Long?>,
    displayedItemsState: MutableState<List<Any?>>,
    dragOffsetState: MutableFloatState,
    itemHeights: Map<Long, Int>,
    defaultItemHeightPx: Float,
    itemSpacingPx: Float,
) {
    // Nothing happens when no drag is active, or when the dragged id is no longer in the displayed
    // list.
    val draggedId = draggedItemIdState.value ?: return
    val items = displayedItemsState.value
    val index = items.indexOfFirst { itemKey(it) == draggedId }
    if (index < 0) return
    val offset = dragOffsetState.floatValue
    // The sign of the offset picks the neighbour: positive means below, negative means above.
    val neighbourIndex = if (offset > 0) index + 1 else index - 1
    // With zero offset, or when the first item is dragged up or the last item down, there is no
    // neighbour and the order stays as it is.
    if (offset == 0f || neighbourIndex !in items.indices) return
    val neighbourKey = itemKey(items[neighbourIndex])
    // A key that is not a Long looks up null and falls back to the default height. The spacing is
    // added so that one slot equals the neighbour's height plus the gap.
    val neighbourHeight = (itemHeights[neighbourKey as? Long] ?: defaultItemHeightPx.toInt()) + itemSpacingPx
    // Example: default height 64 plus spacing 8 gives a slot of 72. An offset of 30 stays put,
    // while an offset of 50 passes 36 and swaps the two items.
    if (kotlin.math.abs(offset) < neighbourHeight / 2) return
    // Moves the dragged item into the neighbour's slot. At most one swap happens per call.
    displayedItemsState.value = items.toMutableList().apply { add(neighbourIndex, removeAt(index)) }
    // Continuing the example, an offset of 50 becomes 50 − 72 = −22, so the item keeps its place
    // under the finger relative to its new slot.
    dragOffsetState.floatValue = if (offset > 0) offset - neighbourHeight else offset + neighbourHeight
}

/**
 * Reads the whole document and decodes it as UTF-8. A null stream becomes an exception with a
 * readable message, which the import launcher's runCatching turns into an error message.
 */
private fun Context.readQuestionBankText(uri: android.net.Uri): String =
    contentResolver.openInputStream(uri)?.use { it.readBytes().decodeToString() } ?: error("无法读取所选文件")

/** Folder labels with their full path, for the move dialogs; root is id 0. */
private fun folderMoveOptions(folders: List<QuestionBankFolderEntity>, excluded: Set<Long>): List<FolderMoveOption> {
    // Index for walking parentFolderId links. A parent id missing from this map ends the path at
    // that folder.
    val byId = folders.associateBy { it.id }
    // Builds the chain from the folder up through its parents, then reverses it so the root comes
    // first. Example: B whose parent is A gives [A, B].
    fun path(folder: QuestionBankFolderEntity): List<QuestionBankFolderEntity> =
        generateSequence(folder) { it.parentFolderId?.let(byId::get) }.toList().reversed()
    // Root is always the first option, as id 0. A folder is dropped if any folder on its path is
    // excluded, so excluding A also removes A / B. The rest are sorted by their "A / B" labels.
    return listOf(FolderMoveOption(0, "根目录")) + folders
        .filter { folder -> path(folder).none { it.id in excluded } }
        .map { folder -> FolderMoveOption(folder.id, path(folder).joinToString(" / ") { it.name }) }
        .sortedBy { it.label }
}

@Composable
internal fun QuestionBankScreen(viewModel: StudyPlannerViewModel, onBack: () -> Unit) {
    val state by viewModel.questionBankUiState.collectAsStateWithLifecycle()
    // A selected id that matches no bank, whether it is null or the bank was deleted, falls back
    // to the library page.
    val selectedBank = state.questionBanks.firstOrNull { it.id == state.selectedQuestionBankId }
    if (selectedBank != null) {
        QuizPage(viewModel, selectedBank, state.practiceQuestions, state.wrongBookQuestions)
    } else {
        QuestionLibraryPage(viewModel, onBack)
    }
}

@Composable
private fun QuestionLibraryPage(viewModel: StudyPlannerViewModel, onBack: () -> Unit) {
    val state by viewModel.questionBankUiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Plain remember, so the selection and dialog flags reset if the page leaves composition or
    // the activity is recreated.
    val selectionMode = remember { mutableStateOf(false) }
    val selectedBankIds = remember { mutableStateOf(emptySet<Long>()) }
    val selectedFolderIds = remember { mutableStateOf(emptySet<Long>()) }
    val showBatchMove = remember { mutableStateOf(false) }
    val showBatchDelete = remember { mutableStateOf(false) }
    val clearSelection = questionLibraryClearAction(selectionMode, selectedBankIds, selectedFolderIds, showBatchMove, showBatchDelete)
    var newFolder by remember { mutableStateOf(false) }
    // Each pair is an id plus whether it is a folder (true) or a bank (false). A non-null value
    // opens the matching dialog below.
    var renaming by remember { mutableStateOf<Pair<Long, Boolean>?>(null) }
    var moving by remember { mutableStateOf<Pair<Long, Boolean>?>(null) }
    var deleting by remember { mutableStateOf<Pair<Long, Boolean>?>(null) }
    // A null uri means the picker was cancelled. A read failure shows the exception message, or a
    // fixed fallback when there is none.
    val importBank = questionBankImporter(viewModel)
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            runCatching { context.readQuestionBankText(uri) }
                .onSuccess(importBank)
                .onFailure { ShowQuestionImportError(viewModel)(it.message ?: "无法读取所选文件") }
        }
    }
    // Built from every folder, not only those in the current folder, so rename and delete dialogs
    // can name any folder id.
    val folderNames = state.allQuestionBankFolders.associate { it.id to it.name }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回") }
                ScreenHeader(title = "题库背题", subtitle = "${state.questionBanks.size} 个题库")
            }
        }
        item {
            Row(Modifier.horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                // Breadcrumb: root navigates with null, then each folder on the current path is
                // its own button.
                ThemedTextButton(onClick = { GoToQuestionFolder(viewModel)(null) }) { Text("根目录") }
                state.questionFolderPath.forEach { folder ->
                    Text("/")
                    ThemedTextButton(onClick = { GoToQuestionFolder(viewModel)(folder.id) }) { Text(folder.name) }
                }
            }
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                if (state.selectedQuestionFolderId != null) {
                    // The up button appears only inside a folder.
                    ThemedOutlinedButton(onClick = GoUpQuestionFolder(viewModel)) { Text("上一级") }
                }
                ThemedOutlinedButton(onClick = { newFolder = true }) { Text("新建文件夹") }
                ThemedOutlinedButton(onClick = { importLauncher.launch(arrayOf("application/json", "text/plain", "*/*")) }) { Text("导入题库") }
            }
        }
        // Each message line shows only while its message is non-null. The clear action passed with
        // it is meant to dismiss it.
        state.questionImportMessage?.let { message ->
            item { MessageLine(message, ClearQuestionImportMessage(viewModel)) }
        }
        state.questionLibraryMessage?.let { message ->
            item { MessageLine(message, ClearQuestionLibraryMessage(viewModel)) }
        }
        if (selectionMode.value) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Counts banks and folders together, the same total the batch delete prompt
                    // shows.
                    Text("已选 ${selectedBankIds.value.size + selectedFolderIds.value.size} 项", Modifier.weight(1f))
                    ThemedTextButton(onClick = { showBatchMove.value = true }) { Text("移动") }
                    ThemedTextButton(onClick = { showBatchDelete.value = true }) { Text("删除") }
                    ThemedTextButton(onClick = clearSelection) { Text("退出") }
                }
            }
        }
        // Checks only the current folder's contents, so a folder holding nothing shows the empty
        // state even when other folders have banks.
        if (state.questionBankFolders.isEmpty() && state.currentFolderQuestionBanks.isEmpty()) {
            item { EmptyState(title = "还没有题库", subtitle = "导入 JSON 题库后即可开始练习") }
        }
        // Folders and banks are two separate ReorderableRows, so a drag reorders only within its
        // own kind, and folders are always listed first.
        item {
            ReorderableRows(
                items = state.questionBankFolders,
                key = { it.id },
                onReorder = ReorderQuestionBankFolders(viewModel),
            ) { folder, dragModifier ->
                LibraryRow(
                    icon = { Icon(Icons.Outlined.Folder, contentDescription = null) },
                    title = folder.name,
                    subtitle = "文件夹",
                    selectionMode = selectionMode.value,
                    selected = folder.id in selectedFolderIds.value,
                    onToggle = { ToggleQuestionLibraryFolderSelection(selectionMode, showBatchMove, showBatchDelete, selectedFolderIds)(folder.id) },
                    onStartSelection = { StartQuestionLibraryFolderSelection(selectionMode, showBatchMove, showBatchDelete, selectedFolderIds)(folder.id) },
                    menu = listOf(
                        "打开" to { EnterQuestionFolder(viewModel)(folder.id) },
                        "重命名" to { renaming = folder.id to true },
                        "移动" to { moving = folder.id to true },
                        "删除" to { deleting = folder.id to true },
                    ),
                    dragModifier = dragModifier,
                )
            }
        }
        item {
            ReorderableRows(
                items = state.currentFolderQuestionBanks,
                key = { it.id },
                onReorder = ReorderQuestionBanks(viewModel),
            ) { bank, dragModifier ->
                LibraryRow(
                    icon = { Icon(Icons.Outlined.Quiz, contentDescription = null) },
                    title = bank.name,
                    subtitle = "${bank.questionCount} 题 · 错题 ${bank.wrongCount}" +
                        bank.description.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty(),
                    selectionMode = selectionMode.value,
                    selected = bank.id in selectedBankIds.value,
                    onToggle = { ToggleQuestionLibraryBankSelectionRef(selectionMode, showBatchMove, showBatchDelete, selectedBankIds)(bank.id) },
                    onStartSelection = { StartQuestionLibraryBankSelection(selectionMode, showBatchMove, showBatchDelete, selectedBankIds)(bank.id) },
                    menu = listOf(
                        "开始练习" to { SelectQuestionBank(viewModel)(bank.id) },
                        "重命名" to { renaming = bank.id to false },
                        "移动" to { moving = bank.id to false },
                        "删除" to { deleting = bank.id to false },
                    ),
                    dragModifier = dragModifier,
                )
            }
        }
    }

    if (newFolder) {
        NameDialog(title = "新建文件夹", initial = "", onDismiss = { newFolder = false }) { name ->
            CreateQuestionBankFolder(viewModel)(name)
            newFolder = false
        }
    }
    renaming?.let { (id, isFolder) ->
        val initial = if (isFolder) folderNames[id].orEmpty() else state.questionBanks.firstOrNull { it.id == id }?.name.orEmpty()
        NameDialog(title = "重命名", initial = initial, onDismiss = { renaming = null }) { name ->
            if (isFolder) RenameQuestionBankFolder(viewModel)(id, name) else RenameQuestionBank(viewModel)(id, name)
            renaming = null
        }
    }
    // A folder being moved is excluded together with its subtree, so it cannot be placed inside
    // itself. A bank excludes nothing.
    moving?.let { (id, isFolder) ->
        MoveDialog(
            options = folderMoveOptions(state.allQuestionBankFolders, if (isFolder) setOf(id) else emptySet()),
            onDismiss = { moving = null },
        ) { target ->
            if (isFolder) MoveQuestionBankFolder(viewModel)(id, target) else MoveQuestionBank(viewModel)(id, target)
            moving = null
        }
    }
    deleting?.let { (id, isFolder) ->
        ConfirmDialog(
            text = if (isFolder) "删除文件夹「${folderNames[id].orEmpty()}」及其中的题库与进度？" else "删除这个题库及其练习进度？",
            onDismiss = { deleting = null },
        ) {
            // Folder deletion goes through DeleteQuestionBankFolder and bank deletion through
            // viewModel.deleteQuestionBank. The dialog text warns that a folder's banks and
            // progress go with it.
            if (isFolder) DeleteQuestionBankFolder(viewModel)(id) else viewModel.deleteQuestionBank(id)
            deleting = null
        }
    }
    if (showBatchMove.value) {
        // Batch move excludes every selected folder and its descendants. Selected banks exclude
        // nothing.
        MoveDialog(
            options = folderMoveOptions(state.allQuestionBankFolders, selectedFolderIds.value),
            onDismiss = { showBatchMove.value = false },
        ) { target ->
            viewModel.moveQuestionLibraryItems(selectedBankIds.value, selectedFolderIds.value, target)
            // The selection is cleared right after the call, which also closes this dialog.
            clearSelection()
        }
    }
    if (showBatchDelete.value) {
        ConfirmDialog(text = "删除选中的 ${selectedBankIds.value.size + selectedFolderIds.value.size} 项？", onDismiss = { showBatchDelete.value = false }) {
            viewModel.deleteQuestionLibraryItems(selectedBankIds.value, selectedFolderIds.value)
            // Reads the id sets before clearing them, so the delete receives the current
            // selection.
            clearSelection()
        }
    }
}

@Composable
private fun MessageLine(message: String, onClear: () -> Unit) {
    ThemedCardSurface(modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(message, Modifier.weight(1f))
            ThemedTextButton(onClick = onClear) { Text("知道了") }
        }
    }
}

/** A column whose rows reorder by a long-press drag on their handle (DragAreaPointerHandler). */
@Composable
private fun <T> ReorderableRows(
    items: List<T>,
    key: (T) -> Long,
    onReorder: (List<T>) -> Unit,
    row: @Composable (T, Modifier) -> Unit,
) {
    // Pixel values come from the current density, so the 8dp spacing and the 64dp fallback height
    // match the Column's spacedBy(8.dp) on any screen.
    val density = LocalDensity.current
    // Shared by every row's handler. At most one row is being dragged at a time.
    val draggedId = remember { mutableStateOf<Long?>(null) }
    val dragOffset = remember { mutableFloatStateOf(0f) }
    // Keyed on items, so a new list from the view model replaces any local reordering.
    val displayed = remember(items) { mutableStateOf<List<Any?>>(items) }
    val spacingPx = with(density) { 8.dp.toPx() }
    val defaultHeightPx = with(density) { 64.dp.toPx() }
    @Suppress("UNCHECKED_CAST")
    val itemKey: (Any?) -> Any = { key(it as T) }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        displayed.value.forEach { item ->
            @Suppress("UNCHECKED_CAST")
            val typed = item as T
            val id = key(typed)
            // Keyed and remembered: a new handler would restart pointerInput and cancel a drag mid-way.
            androidx.compose.runtime.key(id) {
                // Rebuilt only when items changes, so each handler holds the list it reports
                // reorders against.
                val handler = remember(items) {
                    // The height map passed is empty, so moveDraggedItemIfNeeded always falls back
                    // to defaultHeightPx for neighbour heights.
                    DragAreaPointerHandler(
                        id, draggedId, dragOffset, itemKey, items,
                        { reordered -> @Suppress("UNCHECKED_CAST") onReorder(reordered as List<T>) },
                        displayed, emptyMap(), defaultHeightPx, spacingPx,
                    )
                }
                // The modifier goes to the row as its drag modifier. LibraryRow places it only on
                // the drag-handle icon.
                row(typed, Modifier.pointerInput(items, handler))
            }
        }
    }
}

@Composable
private fun LibraryRow(
    icon: @Composable () -> Unit,
    title: String,
    subtitle: String,
    selectionMode: Boolean,
    selected: Boolean,
    onToggle: () -> Unit,
    onStartSelection: () -> Unit,
    menu: List<Pair<String, () -> Unit>>,
    dragModifier: Modifier,
) {
    val menuExpanded = remember { mutableStateOf(false) }
    // The pointer handler is remembered once. Routing through updated state lets it call the
    // newest onStartSelection without being recreated.
    val startSelection by rememberUpdatedState(onStartSelection)
    val pointerHandler = remember { QuestionFolderRowPointerInputHandler({ startSelection() }, menuExpanded) }
    // On the title part: a long press starts selection, a plain tap opens the row's menu. The drag
    // handle lies outside it, so its own long press starts a drag.
    val rowModifier = if (selectionMode) {
        // In selection mode a tap anywhere on the title toggles the row, and the checkbox replaces
        // the icon.
        Modifier.clickable(onClick = onToggle)
    } else {
        // Keyed on title, so renaming a row restarts its pointer input.
        Modifier.pointerInput(title, pointerHandler)
    }
    ThemedCardSurface(modifier = Modifier.fillMaxWidth()) {
        Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            if (selectionMode) Checkbox(checked = selected, onCheckedChange = { onToggle() }) else icon()
            Column(rowModifier.weight(1f).padding(horizontal = 12.dp)) {
                Text(title, style = MaterialTheme.typography.titleMedium)
                Text(subtitle, style = MaterialTheme.typography.bodySmall)
            }
            // The menu and the drag handle are hidden in selection mode, so rows cannot be
            // reordered or acted on one by one while selecting.
            if (!selectionMode) {
                Box {
                    ThemedTextButton(onClick = { menuExpanded.value = true }) { Text("更多") }
                    DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                        menu.forEach { (label, action) ->
                            DropdownMenuItem(text = { Text(label) }, onClick = { menuExpanded.value = false; action() })
                        }
                    }
                }
                Icon(Icons.Outlined.DragHandle, contentDescription = "拖动排序", modifier = dragModifier)
            }
        }
    }
}

@Composable
private fun NameDialog(title: String, initial: String, onDismiss: () -> Unit, onConfirm: (String) -> Unit) {
    // Seeded from initial only when the dialog first composes. Later changes to initial do not
    // reset what has been typed.
    var name by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        // Full width, as the other dialogs' fields.
        text = { OutlinedTextField(value = name, onValueChange = { name = it }, Modifier.fillMaxWidth(), singleLine = true, label = { Text("名称") }) },
        confirmButton = { ThemedTextButton(onClick = { onConfirm(name.trim()) }, enabled = name.isNotBlank()) { saveButtonLabel() } },
        dismissButton = { ThemedTextButton(onClick = onDismiss) { dismissButtonLabel() } },
    )
}

@Composable
private fun MoveDialog(options: List<FolderMoveOption>, onDismiss: () -> Unit, onMove: (Long?) -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("移动到") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // There is no confirm button: tapping an option moves at once. Option id 0 is
                // turned into null, meaning the root.
                options.forEach { option ->
                    Text(
                        option.label,
                        Modifier.fillMaxWidth().clickable { onMove(option.id.takeIf { it != 0L }) }.padding(vertical = 10.dp),
                    )
                }
            }
        },
        confirmButton = {},
        dismissButton = { ThemedTextButton(onClick = onDismiss) { dismissButtonLabel() } },
    )
}

@Composable
private fun ConfirmDialog(text: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // Confirm only calls onConfirm. Each caller closes the dialog itself by resetting its own
    // state.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("确认删除") },
        text = { Text(text) },
        confirmButton = { ThemedTextButton(onClick = onConfirm) { Text("删除") } },
        dismissButton = { ThemedTextButton(onClick = onDismiss) { dismissButtonLabel() } },
    )
}

/** The questions a quiz mode practises; the guide text defines 易错题 and 今日复习. */
internal fun questionsForMode(
    mode: QuizMode,
    practice: List<QuestionWithProgress>,
    wrongBook: List<QuestionWithProgress>,
    now: Long,
    seed: Long,
): List<QuestionWithProgress> = when (mode) {
    QuizMode.All -> practice
    QuizMode.Wrong -> wrongBook
    QuizMode.Random -> practice.shuffled(kotlin.random.Random(seed))
    // Null counters count as 0, so a question with no progress row counts as unanswered.
    QuizMode.Unanswered -> practice.filter { (it.attempts ?: 0) == 0 }
    // A question is included only when it has strictly more wrong than correct answers. Example: 2
    // wrong and 1 correct is included; 1 and 1 is not.
    QuizMode.Difficult -> practice.filter { (it.wrongCount ?: 0) > (it.correctCount ?: 0) }
    // A question is due when nextReviewAt is set and is not later than now. Questions without a
    // review time never appear in this mode.
    QuizMode.Review -> practice.filter { review -> review.nextReviewAt?.let { it <= now } == true }
    // favorite is nullable, so only an explicit true counts.
    QuizMode.Favorite -> practice.filter { it.favorite == true }
}

/**
 * Parses a JSON array of option indexes. Repeated indexes collapse in the set, and a non-integer
 * entry throws.
 */
private fun answerIndexes(json: String): Set<Int> = JSONArray(json).let { array -> (0 until array.length()).map(array::getInt).toSet() }
/**
 * 0 gives A, 1 gives B, and so on up the character codes.
 */
private fun optionLabel(index: Int) = ('A' + index).toString()

@Composable
private fun QuizPage(
    viewModel: StudyPlannerViewModel,
    bank: QuestionBankSummary,
    practice: List<QuestionWithProgress>,
    wrongBook: List<QuestionWithProgress>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Resets to QuizMode.All whenever another bank is opened.
    var mode by remember(bank.id) { mutableStateOf(QuizMode.All) }
    // One seed per bank and mode, so the Random order stays fixed across recompositions and only
    // changes when the mode is picked again.
    val seed = remember(bank.id, mode) { System.nanoTime() }
    // Fixed when the mode is chosen, so answering does not reshuffle or drop the current question.
    val now = remember(bank.id, mode) { System.currentTimeMillis() }
    val liveQuestions = questionsForMode(mode, practice, wrongBook, now, seed)
    // Position and answer draft reset whenever the bank or the mode changes.
    var index by remember(bank.id, mode) { mutableIntStateOf(0) }
    var draft by remember(bank.id, mode) { mutableStateOf(AnswerDraft()) }
    // The live list moves an answered question (错题本 is newest-first) or drops it (未做题, 易错题,
    // 今日复习), so while its feedback shows, the list stands as it was answered, by id.
    var answeredIds by remember(bank.id, mode) { mutableStateOf(emptyList<Long>()) }
    // Frozen ids are resolved against practice, so an id that is not in practice is dropped from
    // the frozen list.
    val questions = if (draft.feedback == null) liveQuestions else answeredIds.mapNotNull { id -> practice.firstOrNull { it.id == id } }
    // Going on finds the chosen neighbour again in the live list.
    val goTo = { target: Int ->
        val id = questions.getOrNull(target)?.id
        index = liveQuestions.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: target
        draft = AnswerDraft()
    }
    var confirmReset by remember { mutableStateOf(false) }
    // An empty string hides the message line. It is not keyed on the bank, so a message stays when
    // another bank is opened.
    val transferMessage = remember { mutableStateOf("") }
    // Read at submit time, so the wrong-book preferences take effect without a recomposition.
    val preferences = remember { context.getSharedPreferences(QuestionPracticePreferencesName, Context.MODE_PRIVATE) }
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) scope.launch {
            transferMessage.value = runCatching {
                // Writing runs on the IO dispatcher. A null output stream or an export failure
                // becomes the failure message rather than a crash.
                withContext(Dispatchers.IO) {
                    context.contentResolver.openOutputStream(uri)?.use {
                        QuestionProgressTransfer.export(AppDatabase.getInstance(context), bank.id, it)
                    } ?: error("无法写入所选文件")
                }
            }.fold({ "题库进度已导出。" }, { "进度导出失败：${it.message ?: "未知错误"}" })
        }
    }
    val restoreLauncher = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) scope.launch { restoreQuestionProgress(context, uri, bank.id, transferMessage) }
    }
    // The index is clamped to the last question, so shrinking the list still shows one. An empty
    // list clamps to 0 and yields null.
    val current = questions.getOrNull(index.coerceAtMost((questions.size - 1).coerceAtLeast(0)))

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { SelectQuestionBank(viewModel)(null) }) {
                Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "返回题库")
            }
            ScreenHeader(title = bank.name, subtitle = "${bank.questionCount} 题 · 错题 ${wrongBook.size}")
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            QuizMode.entries.forEach { option ->
                ThemedFilterChip(selected = mode == option, onClick = { mode = option }, label = { Text(option.label) })
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ThemedOutlinedButton(onClick = { exportLauncher.launch("${bank.name}-进度.json") }) { Text("导出进度") }
            ThemedOutlinedButton(onClick = { restoreLauncher.launch(arrayOf("application/json", "*/*")) }) { Text("恢复进度") }
            ThemedOutlinedButton(onClick = { confirmReset = true }) { Text("重置进度") }
        }
        if (transferMessage.value.isNotEmpty()) Text(transferMessage.value, style = MaterialTheme.typography.bodySmall)
        if (current == null) {
            EmptyState(title = "没有题目", subtitle = if (mode == QuizMode.Wrong) "错题本是空的" else "这个模式下暂无题目")
            return@Column
        }
        // Taken from the resolved question rather than from index, so the counter and the
        // prev/next bounds stay right after clamping.
        val position = questions.indexOf(current)
        val correct = answerIndexes(current.answersJson)
        val options = JSONArray(current.optionsJson).let { array -> (0 until array.length()).map(array::getString) }
        // Feedback is shown only when it belongs to the displayed question.
        val feedback = draft.feedback?.takeIf { it.questionId == current.id }
        Text("第 ${position + 1} / ${questions.size} 题 · ${current.type.label}")
        Text(current.prompt, style = MaterialTheme.typography.titleMedium)
        options.forEachIndexed { optionIndex, option ->
            val chosen = optionIndex in draft.selectedAnswers
            // Answers lock once feedback shows. Single-choice replaces the choice, while
            // multi-choice toggles the tapped option in or out.
            val pick = {
                if (feedback == null) {
                    draft = draft.copy(
                        selectedAnswers = when {
                            current.type == QuestionType.Single -> setOf(optionIndex)
                            chosen -> draft.selectedAnswers - optionIndex
                            else -> draft.selectedAnswers + optionIndex
                        },
                    )
                }
            }
            // The whole row and the radio button or checkbox share the same pick action.
            Row(Modifier.fillMaxWidth().clickable(onClick = pick), verticalAlignment = Alignment.CenterVertically) {
                if (current.type == QuestionType.Single) {
                    RadioButton(selected = chosen, onClick = pick)
                } else {
                    Checkbox(checked = chosen, onCheckedChange = { pick() })
                }
                Text("${optionLabel(optionIndex)}. $option")
            }
        }
        if (feedback != null) {
            Text(
                if (feedback.isCorrect) "回答正确" else "回答错误",
                color = if (feedback.isCorrect) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.titleMedium,
            )
            // Correct options are listed in index order, for example {2, 0} shows as A、C.
            Text("正确答案：${correct.sorted().joinToString("、") { optionLabel(it) }}")
            if (current.explanation.isNotBlank()) Text("解析：${current.explanation}")
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            ThemedTextButton(onClick = { goTo(position - 1) }, enabled = position > 0) { Text("上一题") }
            if (feedback == null) {
                // An answer counts as correct only when the chosen set exactly equals the answer
                // set: {0, 2} against {0, 2, 3} is wrong. The order is snapshotted before the view
                // model updates the live lists.
                ThemedOutlinedButton(
                    onClick = {
                        val selected = draft.selectedAnswers
                        val isCorrect = selected == correct
                        SubmitQuestionAnswer(viewModel)(current, selected)
                        answeredIds = questions.map { it.id }
                        index = position
                        draft = draft.copy(feedback = AnswerFeedback(current.id, isCorrect, selected))
                        if (isCorrect && mode == QuizMode.Wrong) {
                            // In the wrong-book mode, a correct answer can mark the question
                            // mastered when that preference is on.
                            if (preferences.getBoolean(WrongBookAutoRemoveOnCorrectPreferenceKey, false)) {
                                MarkQuestionMastered(viewModel)(current)
                            }
                            if (preferences.getBoolean(WrongBookAutoNextOnCorrectPreferenceKey, false)) {
                                // Auto-next clears the draft, so the feedback disappears and
                                // position + 1 is looked up in the live list, not the frozen one.
                                index = position + 1
                                draft = AnswerDraft()
                            }
                        }
                    },
                    enabled = draft.selectedAnswers.isNotEmpty(),
                ) { Text("提交") }
            }
            ThemedTextButton(onClick = { goTo(position + 1) }, enabled = position < questions.size - 1) { Text("下一题") }
            // Star and description follow favorite, and only an explicit true counts as
            // favourited.
            IconButton(onClick = { ToggleQuestionFavoriteRef(viewModel)(current) }) {
                Icon(
                    if (current.favorite == true) Icons.Outlined.Star else Icons.Outlined.StarBorder,
                    contentDescription = if (current.favorite == true) "取消收藏" else "收藏",
                )
            }
            // The mastered button appears only for questions currently in the wrong book.
            if (current.inWrongBook == true) {
                ThemedTextButton(onClick = { MarkQuestionMastered(viewModel)(current) }) { Text("已掌握") }
            }
        }
    }
    if (confirmReset) {
        // Confirming resets the current bank's progress through the view model and closes the
        // dialog in the same click.
        AlertDialog(
            onDismissRequest = { confirmReset = false },
            title = { Text("重置进度") },
            text = { Text("清空这个题库的作答记录和错题本？") },
            confirmButton = {
                ThemedTextButton(onClick = { ResetQuestionBankProgressRef(viewModel)(bank.id); confirmReset = false }) { Text("重置") }
            },
            dismissButton = { ThemedTextButton(onClick = { confirmReset = false }) { dismissButtonLabel() } },
        )
    }
}
