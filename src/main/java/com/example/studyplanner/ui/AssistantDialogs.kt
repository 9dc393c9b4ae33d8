package com.example.studyplanner.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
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
import kotlinx.coroutines.withContext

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
        when (val response = client.generate(operation, submittedText, selectedUri.value, goalNames)) {
            is AssistantResult.NeedsInput -> missing.value = response.missing
            is AssistantResult.Ready -> {
                // Only question banks yield a preview; goals and tasks are validated and then handed on directly.
                val preview = try {
                    // Parsing runs off the caller's dispatcher.
                    withContext(Dispatchers.Default) {
                        when (operation) {
                            AssistantOperation.Bank -> parseQuestionBankJson(response.payload)
                            AssistantOperation.Goal -> {
                                // The parsed result is discarded; parsing only rejects invalid
                                // payloads by throwing.
                                GoalTaskImportParser.parse(response.payload, LocalDate.now())
                                null
                            }
                            AssistantOperation.Task -> {
                                parseAssistantTask(response.payload, goalNames)
                                null
                            }
                        }
                    }
                } catch (cancellation: CancellationException) {
                    throw cancellation
                } catch (invalid: Exception) {
                    // Every parse failure becomes IllegalArgumentException so the outer handler
                    // shows this message; the original cause is dropped.
                    throw IllegalArgumentException("生成结果不完整或未通过校验，未导入任何数据。请调整描述或资料后重试。")
                }
                if (preview != null) {
                    bankPreview.value = preview
                    pendingJson.value = response.payload
                } else {
                    onGenerated(response.payload, submittedText)
                }
            }
        }
    } catch (cancellation: CancellationException) {
        // Cancellation is rethrown before the generic handler so a cancelled coroutine is never
        // reported as a failed generation.
        throw cancellation
    } catch (failure: Exception) {
        // Only IllegalArgumentException messages reach the user; any other failure gets the
        // generic network message.
        error.value = if (failure is IllegalArgumentException) {
            failure.message
        } else {
            "无法完成生成，未导入任何数据。请检查网络或调整资料后重试。"
        }
    } finally {
        // Runs on every exit, including cancellation, so the busy flag never stays set.
        busy.value = false
    }
}
