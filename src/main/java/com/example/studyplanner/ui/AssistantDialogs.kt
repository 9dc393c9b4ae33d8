/*
 * Runs an assistant dialog where the user picks one of three operations, types a description and
 * may attach a document, then requests generated content. Pressing the generate button sets busy
 * and launches a coroutine into runAssistantGeneration, which calls the client and writes its
 * outcome back through the same MutableState holders the dialog reads: a list of missing details,
 * an error message, or a question-bank preview with its pending JSON. Goal and task payloads are
 * validated off the main thread and handed to onGenerated. Once pendingJson is set, the confirm
 * button switches from generating to importing that JSON. The busy flag disables input, selection
 * and dismissal until the request finishes.
 */
package com.example.studyplanner.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.studyplanner.data.assistant.AssistantClient
import com.example.studyplanner.data.assistant.AssistantOperation
import com.example.studyplanner.data.assistant.AssistantResult
import com.example.studyplanner.data.assistant.parseAssistantTask
import com.example.studyplanner.data.importer.GoalTaskImportParser
import com.example.studyplanner.data.importer.ParsedQuestionBank
import com.example.studyplanner.data.importer.parseQuestionBankJson
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * mapOf keeps insertion order, so the chips are laid out in the order written here.
 */
private val AssistantOperationLabels = mapOf(
    AssistantOperation.Bank to "题库",
    AssistantOperation.Goal to "目标",
    AssistantOperation.Task to "任务",
)

/**
 * Drafts a question bank, a goal file or a task from a description and an optional file. A bank is
 * previewed and imported here; goal and task payloads go to onGenerated once they pass validation.
 */
@Composable
internal fun AssistantDialog(
    goalNames: List<String>,
    onImportBank: (json: String) -> Unit,
    onGenerated: (operation: AssistantOperation, payload: String) -> Unit,
    onDismiss: () -> Unit,
) {
    val context = LocalContext.current
    // Built from the application context and remembered, so one client outlives recompositions and
    // holds no reference to the activity.
    val client = remember { AssistantClient(context.applicationContext) }
    val scope = rememberCoroutineScope()
    // Task is preselected when the dialog opens.
    val operation = remember { mutableStateOf(AssistantOperation.Task) }
    val text = remember { mutableStateOf("") }
    val selectedUri = remember { mutableStateOf<Uri?>(null) }
    // Null hides the prompt; a list holds the items the assistant reported as still needed.
    val missing = remember { mutableStateOf<List<String>?>(null) }
    val bankPreview = remember { mutableStateOf<ParsedQuestionBank?>(null) }
    // Set only after a bank payload passes parsing; while non-null, the confirm slot shows the
    // import button instead of generate.
    val pendingJson = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    // The callback receives null when the picker is cancelled, and the previous selection is then
    // kept.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) selectedUri.value = uri
    }
    AlertDialog(
        onDismissRequest = { if (!busy.value) onDismiss() },
        title = { Text("智能辅助") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    AssistantOperationLabels.forEach { (value, label) ->
                        ThemedFilterChip(
                            selected = operation.value == value,
                            onClick = { operation.value = value; bankPreview.value = null; missing.value = null },
                            label = { Text(label) },
                            enabled = !busy.value,
                        )
                    }
                }
                OutlinedTextField(
                    value = text.value,
                    onValueChange = { text.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                    label = { Text("描述") },
                    enabled = !busy.value,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The wildcard MIME filter lets any document type be picked.
                    ThemedOutlinedButton(onClick = { picker.launch(arrayOf("*/*")) }, enabled = !busy.value) {
                        Text(if (selectedUri.value == null) "附加文件" else "更换文件")
                    }
                    if (selectedUri.value != null) {
                        ThemedTextButton(onClick = { selectedUri.value = null }, enabled = !busy.value) { Text("移除文件") }
                    }
                }
                // lastPathSegment can be null for some URIs, so an empty label is shown rather
                // than failing.
                selectedUri.value?.let { Text(it.lastPathSegment.orEmpty(), style = MaterialTheme.typography.bodySmall) }
                missing.value?.let { Text("还需要补充：${it.joinToString("、")}", color = MaterialTheme.colorScheme.tertiary) }
                error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                bankPreview.value?.let { Text("题库「${it.name}」共 ${it.questions.size} 题，确认后导入当前文件夹") }
                if (busy.value) CircularProgressIndicator()
            }
        },
        confirmButton = {
            val json = pendingJson.value
            if (json != null) {
                // Imports the already validated bank JSON, then closes the dialog.
                ThemedTextButton(onClick = { onImportBank(json); onDismiss() }) { Text("导入题库") }
            } else {
                // Enabled only when not busy and there is non-blank text or an attached file.
                ThemedTextButton(
                    onClick = {
                        busy.value = true
                        missing.value = null
                        error.value = null
                        scope.launch {
                            // operation.value is read again when the callback fires; the chips are
                            // disabled while busy, so it still equals the submitted operation. The
                            // source-text argument is ignored here.
                            runAssistantGeneration(
                                client, operation.value, text.value.trim(), goalNames,
                                { payload, _ -> onGenerated(operation.value, payload); onDismiss() },
                                selectedUri, missing, bankPreview, pendingJson, error, busy,
                            )
                        }
                    },
                    enabled = !busy.value && (text.value.isNotBlank() || selectedUri.value != null),
                ) { Text("生成") }
            }
        },
        dismissButton = { ThemedTextButton(onClick = onDismiss, enabled = !busy.value) { dismissButtonLabel() } },
    )
}

/**
 * Reports every outcome through the passed state holders rather than a return value, rethrows
 * coroutine cancellation, and always clears busy when it ends.
 */
private suspend fun runAssistantGeneration(
    client: AssistantClient,
    operation: AssistantOperation,
    submittedText: String,
    goalNames: List<String>,
    onGenerated: (payload: String, sourceText: String) -> Unit,
    selectedUri: MutableState<Uri?>,
    missing: MutableState<List<String>?>,
    bankPreview: MutableState<ParsedQuestionBank?>,
    pendingJson: MutableState<String?>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The selected URI is read once at call time; NeedsInput only fills the missing list and
        // leaves any earlier preview untouched.
        when (val response = client.generate(operation, submittedText, selectedUri.value, goalNames)) {
            is AssistantResult.NeedsInput -> missing.value = response.missing
            is AssistantResult.Ready -> {
                // Only question banks yield a preview; goals and tasks are validated and then handed on directly.
                val preview = try {
                    // Parsing runs on the Default dispatcher so large payloads do not block the
                    // main thread.
                    withContext(Dispatchers.Default) {
                        when (operation) {
                            AssistantOperation.Bank -> parseQuestionBankJson(response.payload)
                            AssistantOperation.Goal -> {
                                // The parsed result is discarded; this call serves only to throw
                                // if the goal payload is invalid, checked against today's date.
                                GoalTaskImportParser.parse(response.payload, LocalDate.now())
                                null
                            }
                            AssistantOperation.Task -> {
                                // Validates the task payload against the current goal names; only
                                // a thrown exception matters.
                                parseAssistantTask(response.payload, goalNames)
                                null
                            }
                        }
                    }
                } catch (cancellation: CancellationException) {
                    // Cancellation must propagate; otherwise leaving the dialog mid-parse would
                    // surface as a validation error.
                    throw cancellation
                } catch (invalid: Exception) {
                    // Every parse failure becomes an IllegalArgumentException carrying a
                    // user-facing message, which the outer handler displays as is.
                    throw IllegalArgumentException("生成结果不完整或未通过校验，未导入任何数据。请调整描述或资料后重试。")
                }
                // Non-null only for the Bank operation; for example, a bank with 20 questions
                // shows its name and count and arms the import button.
                if (preview != null) {
                    bankPreview.value = preview
                    pendingJson.value = response.payload
                } else {
                    // Goal and task payloads go straight on, which also dismisses the dialog
                    // through the caller's lambda.
                    onGenerated(response.payload, submittedText)
                }
            }
        }
    } catch (cancellation: CancellationException) {
        // Rethrown for the same reason as the inner handler, so a scope cancellation is not shown
        // as a failure.
        throw cancellation
    } catch (failure: Exception) {
        // An IllegalArgumentException message is shown verbatim, including one raised by
        // client.generate itself; any other failure gets the generic retry message.
        error.value = if (failure is IllegalArgumentException) {
            failure.message
        } else {
            "无法完成生成，未导入任何数据。请检查网络或调整资料后重试。"
        }
    } finally {
        // Runs on success, failure and cancellation alike, so the controls are never left
        // disabled.
        busy.value = false
    }
}
