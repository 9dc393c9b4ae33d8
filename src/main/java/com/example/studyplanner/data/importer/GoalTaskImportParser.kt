/*
 * Turns JSON text into a GoalTaskImportPayload of one goal and its tasks, rejecting bad input with
 * an IllegalArgumentException whose message names the offending path. parse checks the size, then
 * validates formatVersion, baseDate, the goal and each task in array order, and the first failure
 * aborts the whole import. Every object is checked against a fixed set of allowed fields. Typed
 * JSONObject helpers return null for absent fields and throw for present fields of the wrong type.
 * Dates are either ISO strings or day offsets from baseDate, and reminder flags become
 * epoch-millisecond instants in the given zone.
 */
package com.example.studyplanner.data.importer

import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeParseException
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object GoalTaskImportParser {
    /**
     * Unknown keys are rejected, so a misspelled field fails instead of being silently ignored.
     */
    private val RootFields = setOf("formatVersion", "baseDate", "goal", "tasks")
    private val GoalFields = setOf("name", "description", "priority", "deadline", "deadlineOffsetDays")
    private val TaskFields = setOf(
        "title", "notes", "estimatedMinutes", "priority", "scheduledDate", "scheduleOffsetDays",
        "deadline", "deadlineOffsetDays", "remindOnPlanDay", "remindBeforeDeadline"
    )

    /**
     * zoneId only affects the computed reminder instants, not any dates.
     */
    fun parse(
        jsonText: String,
        defaultBaseDate: LocalDate,
        zoneId: ZoneId = ZoneId.systemDefault()
    ): GoalTaskImportPayload {
        // Size is measured in UTF-8 bytes, not characters, so multi-byte text reaches the limit
        // sooner.
        require(jsonText.toByteArray(Charsets.UTF_8).size <= MaxGoalTaskImportBytes) {
            "文件不能超过 1 MB"
        }
        // JSON syntax errors are rewrapped so that callers only need to catch
        // IllegalArgumentException.
        val root = try {
            JSONObject(jsonText)
        } catch (error: JSONException) {
            throw IllegalArgumentException("无法解析 JSON：${error.message}")
        }
        requireOnlyFields(root, "根对象", RootFields)

        // The range only forces a positive integer; the next line narrows it to exactly 1.
        val formatVersion = root.requireInt("formatVersion", "formatVersion", 1..Int.MAX_VALUE)
        require(formatVersion == 1) { "formatVersion 仅支持 1" }
        val baseDate = root.optionalString("baseDate", "baseDate")
            ?.let { parseDate(it, "baseDate") }
            ?: defaultBaseDate

        val goalJson = root.requireObject("goal", "goal")
        requireOnlyFields(goalJson, "goal", GoalFields)
        val goalName = goalJson.requireString("name", "goal.name").trim()
        require(goalName.isNotEmpty()) { "goal.name 不能为空" }
        val goalDescription = goalJson.optionalString("description", "goal.description")
            ?.trim()
            .orEmpty()
        require(goalDescription.length <= 500) { "goal.description 不能超过 500 个字符" }
        val goalPriority = goalJson.optionalInt("priority", "goal.priority", 1..3) ?: 1
        val goalDeadline = resolveDate(goalJson, "deadline", "deadlineOffsetDays", "goal.deadline", baseDate)

        val tasksArray = root.requireArray("tasks", "tasks")
        require(tasksArray.length() > 0) { "tasks 至少需要 1 个任务" }
        require(tasksArray.length() <= MaxGoalTaskImportTasks) { "tasks 不能超过 $MaxGoalTaskImportTasks 个任务" }
        // Tasks are built in index order, and any invalid task throws before a list is returned.
        val tasks = List(tasksArray.length()) { index ->
            parseTask(tasksArray, index, baseDate, zoneId)
        }
        return GoalTaskImportPayload(baseDate, goalName, goalDescription, goalPriority, goalDeadline, tasks)
    }

    private fun parseTask(
        tasksArray: JSONArray,
        index: Int,
        baseDate: LocalDate,
        zoneId: ZoneId
    ): GoalTaskImportItem {
        val path = "tasks[$index]"
        // Any element that is not an object, including JSON null, fails this cast.
        val taskJson = tasksArray.opt(index) as? JSONObject
            ?: throw IllegalArgumentException("$path 必须是对象")
        requireOnlyFields(taskJson, path, TaskFields)
        val title = taskJson.requireString("title", "$path.title").trim()
        require(title.isNotEmpty()) { "$path.title 不能为空" }
        val notes = taskJson.optionalString("notes", "$path.notes")?.trim().orEmpty()
        require(notes.length <= 1_000) { "$path.notes 不能超过 1000 个字符" }
        val estimatedMinutes = taskJson.requireInt("estimatedMinutes", "$path.estimatedMinutes", 1..999)
        val priority = taskJson.optionalInt("priority", "$path.priority", 1..3) ?: 1
        val scheduledDate = resolveDate(taskJson, "scheduledDate", "scheduleOffsetDays", "$path.scheduledDate", baseDate)
        val deadline = resolveDate(taskJson, "deadline", "deadlineOffsetDays", "$path.deadline", baseDate)
        val remindOnPlanDay = taskJson.optionalBoolean("remindOnPlanDay", "$path.remindOnPlanDay") ?: false
        val remindBeforeDeadline = taskJson.optionalBoolean("remindBeforeDeadline", "$path.remindBeforeDeadline") ?: false
        // A reminder flag is accepted only together with the date it needs, so a reminder time can
        // always be computed.
        require(!remindOnPlanDay || scheduledDate != null) { "$path.remindOnPlanDay 为 true 时必须设置计划日期" }
        require(!remindBeforeDeadline || deadline != null) { "$path.remindBeforeDeadline 为 true 时必须设置 DDL" }
        // Plan-day reminder fires at 08:00 on the scheduled date
        val reminderAt = if (remindOnPlanDay && scheduledDate != null) {
            // The null test lets the compiler smart-cast scheduledDate; the local time is resolved
            // in zoneId, so the same file gives different instants in different zones.
            scheduledDate.atTime(8, 0).atZone(zoneId).toInstant().toEpochMilli()
        } else {
            null
        }
        // Deadline reminder fires at 20:00 on the day before the deadline
        val deadlineReminderAt = if (remindBeforeDeadline && deadline != null) {
            deadline.minusDays(1).atTime(20, 0).atZone(zoneId).toInstant().toEpochMilli()
        } else {
            null
        }
        return GoalTaskImportItem(
            title = title,
            notes = notes,
            estimatedMinutes = estimatedMinutes,
            priority = priority,
            scheduledDate = scheduledDate,
            deadline = deadline,
            reminderAt = reminderAt,
            deadlineReminderAt = deadlineReminderAt
        )
    }

    /**
     * Uses the absolute date if present, else baseDate plus the offset, else null; for example,
     * scheduleOffsetDays 7 gives the date seven days after baseDate.
     */
    private fun resolveDate(
        json: JSONObject,
        absoluteField: String,
        offsetField: String,
        path: String,
        baseDate: LocalDate
    ): LocalDate? {
        // has() counts a key even when its value is JSON null. The sibling path drops the last
        // segment, so tasks[2].scheduledDate pairs with tasks[2].scheduleOffsetDays.
        require(!json.has(absoluteField) || !json.has(offsetField)) {
            "$path 与 ${path.substringBeforeLast('.')}.$offsetField 不能同时填写"
        }
        json.optionalString(absoluteField, path)?.let { return parseDate(it, path) }
        // Offsets run from 0 to 3650, so an offset date never falls before baseDate.
        val offset = json.optionalInt(
            offsetField,
            "${path.substringBeforeLast('.')}.$offsetField",
            0..3_650
        ) ?: return null
        return baseDate.plusDays(offset.toLong())
    }

    private fun parseDate(raw: String, path: String): LocalDate =
        try {
            // Only ISO year-month-day text parses; the parser's own error detail is not kept in
            // the message.
            LocalDate.parse(raw)
        } catch (error: DateTimeParseException) {
            throw IllegalArgumentException("$path 必须是有效的 YYYY-MM-DD 日期")
        }

    private fun requireOnlyFields(json: JSONObject, path: String, allowed: Set<String>) {
        // Only extra keys are caught here; required keys are checked by the typed getters.
        json.keys().asSequence().forEach { key ->
            require(key in allowed) { "$path 包含未知字段 $key" }
        }
    }

    /**
     * A missing field and a field of the wrong type give the same message, because opt returns
     * null when the key is absent.
     */
    private fun JSONObject.requireObject(field: String, path: String): JSONObject =
        opt(field) as? JSONObject ?: throw IllegalArgumentException("$path 必须是对象")

    private fun JSONObject.requireArray(field: String, path: String): JSONArray =
        opt(field) as? JSONArray ?: throw IllegalArgumentException("$path 必须是数组")

    private fun JSONObject.requireString(field: String, path: String): String =
        optionalString(field, path) ?: throw IllegalArgumentException("缺少 $path")

    private fun JSONObject.optionalString(field: String, path: String): String? {
        if (!has(field)) return null
        // A key holding JSON null is present but is not a String, so it throws instead of counting
        // as absent.
        return opt(field) as? String ?: throw IllegalArgumentException("$path 必须是字符串")
    }

    private fun JSONObject.requireInt(field: String, path: String, range: IntRange): Int =
        optionalInt(field, path, range) ?: throw IllegalArgumentException("缺少 $path")

    private fun JSONObject.optionalInt(field: String, path: String, range: IntRange): Int? {
        if (!has(field)) return null
        val number = opt(field) as? Number ?: throw IllegalArgumentException("$path 必须是整数")
        // The string form shows how the number was stored: 5 passes, while 5.0 fails.
        val raw = number.toString()
        // The range check is done on Long before toInt, so out-of-Int values cannot wrap into
        // range; with 1..3, 4 throws and 3 returns 3.
        val value = number.toLong()
        // Rejects fractional and exponent forms so only whole numbers in range pass
        if (!raw.contains('.') && !raw.contains('e', ignoreCase = true) &&
            number.toDouble() == value.toDouble() && value in range.first.toLong()..range.last.toLong()
        ) {
            return value.toInt()
        }
        throw IllegalArgumentException("$path 必须是 ${range.first} 到 ${range.last} 的整数")
    }

    private fun JSONObject.optionalBoolean(field: String, path: String): Boolean? {
        if (!has(field)) return null
        // Only JSON true or false pass; the quoted string "true" is rejected.
        return opt(field) as? Boolean ?: throw IllegalArgumentException("$path 必须是 true 或 false")
    }
}
