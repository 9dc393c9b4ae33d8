package com.example.studyplanner.data.assistant

import java.time.LocalDate
import org.json.JSONObject

internal fun assistantErrorMessage(response: AssistantHttpResponse): String = when (response.status) {
    401 -> "无法恢复设备连接，请联系维护者"
    403 -> "此设备的智能辅助已停用，请联系维护者"
    429 -> "额度已用完或服务繁忙，请稍后重试"
    408, 504 -> "生成超时，请稍后重试"
    503 -> "智能辅助服务暂不可用，请稍后重试"
    404, 405 -> "智能辅助连接地址不可用，请联系维护者"
    // The server's "error" string is trimmed and cut to 300 characters. A non-JSON body or a blank
    // or missing field falls back to the fixed text.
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
    require(title.isNotEmpty() && title.length <= 200) { "生成的任务标题无效" }

    // An explicit JSON null counts as absent.
    val goalName = if (root.has("goalName") && !root.isNull("goalName")) root.getString("goalName") else null
    require(goalName == null || goalName in goalNames) { "生成的目标不存在" }

    fun integer(name: String, min: Int, max: Int): Int? {
        if (!root.has(name) || root.isNull(name)) return null
        val value = root.get(name)
        // Decimals and quoted numbers fail the Int check.
        require(value is Int && value in min..max) { "生成的时长或优先级无效" }
        return value
    }

    // Dates must be ISO yyyy-MM-dd, or parse throws.
    fun date(name: String): LocalDate? =
        if (root.has(name) && !root.isNull(name)) LocalDate.parse(root.getString(name)) else null

    val scheduledDate = date("scheduledDate")
    val deadline = date("deadline")
    // Scheduled and deadline may be the same day.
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
