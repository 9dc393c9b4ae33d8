/*
 * Calls the assistant HTTP service and validates generated task JSON. generate builds a JSON body
 * from the text, the goal names, today's date and an optional Base64 file. It sends that body
 * through AnonymousSession, so a 401 triggers one token refresh, and maps the reply to Ready or
 * NeedsInput. Non-200 statuses become IllegalArgumentException with a message from
 * assistantErrorMessage. parseAssistantTask checks each task field before building a TaskDraft.
 */
package com.example.studyplanner.data.assistant

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.example.studyplanner.BuildConfig
import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

internal const val AssistantPreferencesName = "study_planner_assistant"
internal const val AssistantBaseUrlKey = "base_url"
private const val AssistantTokenKey = "device_token"
/**
 * 5 MiB, that is 5,242,880 bytes, used both as the read limit and in the size check.
 */
private const val MaxAssistantFileBytes = 5 * 1024 * 1024

/**
 * Sends the description, the attached file and the goal names to the assistant service. The base URL
 * is the build's constant unless the assistant preferences point it elsewhere.
 */
class AssistantClient(private val context: Context) {
    private val preferences = context.getSharedPreferences(AssistantPreferencesName, Context.MODE_PRIVATE)
    /**
     * Read on every request, so a changed preference takes effect without a new client. Trailing
     * slashes are trimmed so that joining a path leaves a single slash.
     */
    private val baseUrl: String
        get() = (preferences.getString(AssistantBaseUrlKey, null) ?: BuildConfig.ASSISTANT_BASE_URL).trimEnd('/')

    private val session = AnonymousSession(
        readToken = { preferences.getString(AssistantTokenKey, null) },
        writeToken = { token -> preferences.edit().putString(AssistantTokenKey, token).apply() },
        register = { usedToken ->
            val response = post("register", JSONObject().put("previousToken", usedToken ?: JSONObject.NULL), null)
            if (response.status != 200) throw IllegalArgumentException(assistantErrorMessage(response))
            JSONObject(response.body).getString("token")
        },
    )

    suspend fun generate(operation: AssistantOperation, text: String, uri: Uri?, goalNames: List<String>): AssistantResult =
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("text", text)
                .put("goalNames", JSONArray(goalNames))
                .put("today", LocalDate.now().toString())
            uri?.let { body.put("file", readFile(it)) }
            val response = session.request { token -> post(operation.path, body, token) }
            if (response.status != 200) throw IllegalArgumentException(assistantErrorMessage(response))
            val result = JSONObject(response.body)
            val missing = result.optJSONArray("missing")
            if (missing != null && missing.length() > 0) {
                // A non-empty missing array takes precedence over any payload, e.g. ["deadline"]
                // gives NeedsInput with that one name.
                AssistantResult.NeedsInput((0 until missing.length()).map { missing.getString(it) })
            } else {
                AssistantResult.Ready(result.getString("payload"))
            }
        }

    private fun readFile(uri: Uri): JSONObject {
        val bytes = context.contentResolver.openInputStream(uri)?.use { input ->
            input.readNBytes(MaxAssistantFileBytes + 1)
        } ?: throw IllegalArgumentException("无法读取所选文件")
        require(bytes.size <= MaxAssistantFileBytes) { "请求过大，请将文件限制在 5 MB 内" }
        return JSONObject()
            .put("name", uri.lastPathSegment.orEmpty())
            .put("mimeType", context.contentResolver.getType(uri) ?: "application/octet-stream")
            .put("data", Base64.encodeToString(bytes, Base64.NO_WRAP))
    }

    private fun post(path: String, body: JSONObject, token: String?): AssistantHttpResponse {
        val connection = URL("$baseUrl/$path").openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 15_000
            connection.readTimeout = 120_000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            val status = connection.responseCode
            // errorStream can be null, in which case the body becomes an empty string.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            AssistantHttpResponse(status, stream?.use { it.readBytes().decodeToString() }.orEmpty())
        } finally {
            connection.disconnect()
        }
    }
}

internal fun assistantErrorMessage(response: AssistantHttpResponse): String = when (response.status) {
    401 -> "无法恢复设备连接，请联系维护者"
    403 -> "此设备的智能辅助已停用，请联系维护者"
    429 -> "额度已用完或服务繁忙，请稍后重试"
    408, 504 -> "生成超时，请稍后重试"
    503 -> "智能辅助服务暂不可用，请稍后重试"
    404, 405 -> "智能辅助连接地址不可用，请联系维护者"
    // Uses the server's error string, trimmed and cut to 300 characters, when the body is JSON
    // holding a non-blank string error. Invalid JSON, or an error that is missing or not a string,
    // falls back to the message below.
    400, 422, 502 -> runCatching {
        JSONObject(response.body).opt("error") as? String
    }.getOrNull()?.trim()?.takeIf { it.isNotEmpty() }?.take(300)
        ?: if (response.status == 502) "AI 服务暂不可用，请稍后重试" else "资料无法处理，请检查文件或文字"
    413 -> "请求过大，请将文件限制在 5 MB 内"
    else -> "生成失败，未导入任何数据；请稍后重试"
}

// 校验并解析助手返回的任务 JSON，字段无效时抛出异常
fun parseAssistantTask(json: String, goalNames: List<String>): TaskDraft {
    val root = JSONObject(json)
    val title = root.getString("title").trim()
    // The title is trimmed first, so a whitespace-only title fails; the allowed length is 1 to 200
    // characters.
    require(title.isNotEmpty() && title.length <= 200) { "生成的任务标题无效" }

    val goalName = if (root.has("goalName") && !root.isNull("goalName")) root.getString("goalName") else null
    // An absent or explicit null goalName is allowed; otherwise it must exactly equal one of
    // goalNames.
    require(goalName == null || goalName in goalNames) { "生成的目标不存在" }

    fun integer(name: String, min: Int, max: Int): Int? {
        if (!root.has(name) || root.isNull(name)) return null
        val value = root.get(name)
        // Only JSON integers pass the type check. A quoted number, a value with a decimal point or
        // one too large for Int is rejected just like an out-of-range value.
        require(value is Int && value in min..max) { "生成的时长或优先级无效" }
        return value
    }

    fun date(name: String): LocalDate? =
        if (root.has(name) && !root.isNull(name)) LocalDate.parse(root.getString(name)) else null

    val scheduledDate = date("scheduledDate")
    val deadline = date("deadline")
    // Equal dates pass, but a scheduled date one day after the deadline fails.
    require(scheduledDate == null || deadline == null || !scheduledDate.isAfter(deadline)) {
        "计划日期晚于截止日期，请调整描述"
    }

    return TaskDraft(
        title = title,
        estimatedMinutes = integer("estimatedMinutes", 1, 999),
        scheduledDate = scheduledDate,
        deadline = deadline,
        priority = integer("priority", 1, 3),
        goalName = goalName,
    )
}
