/*
 * Turns one sentence into a TaskDraft by pulling out the deadline, date, duration, priority and
 * goal name in that order. Each step removes its match from rest, so later patterns and the title
 * never see that text. Whatever text remains becomes the title. Bad input surfaces as
 * IllegalArgumentException, including invalid dates.
 */
package com.example.studyplanner.data.assistant

import java.time.DateTimeException
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

/**
 * 本地任务语句解析器。
 *
 * - 纯 Kotlin、无 Android 依赖：输入 = 用户语句 + 参考日期 + 已有目标名称列表；
 * - 识别截止日期、日期、时长（整分钟）、优先级、目标名称；
 * - 解析后剩余文本作为任务标题，去除首尾标点并合并空白；
 * - 解析不出明确标题 → 抛 IllegalArgumentException，由上层返回错误。
 */
object TaskSentenceParser {

    /**
     * @param sentence 用户自然语言
     * @param today 参考日期（相对日期以此解析）
     * @param goalNames 已有目标名称列表
     */
    fun parse(sentence: String, today: LocalDate, goalNames: List<String> = emptyList()): TaskDraft {
        // Blank input or input over 500 characters fails here, before any parsing.
        require(sentence.isNotBlank() && sentence.length <= 500) { "" }
        var rest = sentence.trim()

        // ---- 截止日期（deadline）----
        var deadline: LocalDate? = null
        val deadlineRegex = Regex("", RegexOption.IGNORE_CASE)
        // Only the first match counts, and it is removed before the date step so its date is not
        // counted twice.
        deadlineRegex.find(rest)?.let { m ->
            deadline = parseDate(m.groupValues[1], today)
            rest = rest.removeRange(m.range)
        }

        // ---- 日期（仅唯一匹配时采用）----
        val dateMatches = Regex(DatePattern).findAll(rest).toList()
        // If two dates remain, neither is used, and both stay in the title.
        val scheduledDate = dateMatches.singleOrNull()?.let { parseDate(it.value, today) }
        dateMatches.singleOrNull()?.let { rest = rest.removeRange(it.range) }

        // ---- 时长（仅唯一匹配时采用）----
        val durationMatches = Regex("").findAll(rest).toList()
        // With the multiplying unit, 1.5 becomes 90; in minutes, 0.5 fails the whole-number check
        // below.
        val estimatedMinutes = durationMatches.singleOrNull()?.let { m ->
            // 特定写法直接按 30 分钟计
            val total = if (m.value == "") 30.0 else {
                val value = m.groupValues[1].toDouble()
                val unit = m.groupValues[2]
                value * if (unit == "") 60 else 1
            }
            require(total in 1.0..999.0 && total % 1 == 0.0) { "预计时长须为 1～999 的整数分钟，请调整描述" }
            total.toInt()
        }
        durationMatches.singleOrNull()?.let { rest = rest.removeRange(it.range) }

        // ---- 优先级 ----
        val priority = Regex("").find(rest)?.let { m ->
            rest = rest.removeRange(m.range)
            // Only the first match is read and removed; values map to 3, 2, or else 1.
            when (m.value) {
                "" -> 3
                "" -> 2
                else -> 1
            }
        }

        // ---- 目标名称（仅唯一匹配时采用，并从标题中移除）----
        val goalName = goalNames.distinct().singleOrNull { rest.contains("" + it) || rest.contains("" + it) }
        goalName?.let { rest = rest.replace("" + it, "").replace("" + it, "") }

        // ---- 标题 ----
        val title = rest
            .trim(' ', '，', ',', '。', '；', ';')
            .replace(Regex(""), " ")
        // Fails when removals leave nothing but punctuation or spaces.
        require(title.isNotBlank()) { "请补充要做什么，例如：明天复习线性代数 45 分钟" }

        return TaskDraft(
            title = title,
            estimatedMinutes = estimatedMinutes,
            scheduledDate = scheduledDate,
            deadline = deadline,
            priority = priority,
            goalName = goalName,
        )
    }

    private const val DatePattern = ""

    /** 解析日期文本为具体日期；无效则抛 IllegalArgumentException */
    private fun parseDate(text: String, today: LocalDate): LocalDate = try {
        when {
            text == "今天" -> today
            text == "明天" -> today.plusDays(1)
            text == "后天" -> today.plusDays(2)
            text.contains('-') -> {
                // Expects year, month and day parts; LocalDate.of rejects impossible values such
                // as month 13.
                val p = text.split(*charArrayOf())
                LocalDate.of(p[0].toInt(), p[1].toInt(), p[2].toInt())
            }
            text.contains('月') -> {
                val p = text.split(*charArrayOf())
                // Always uses today's year, so a past month-day is not rolled forward.
                LocalDate.of(today.year, p[0].toInt(), p[1].toInt())
            }
            else -> {
                // Index plus one gives ISO weekday: '一' is Monday, '日' or '天' is Sunday.
                val dow = DayOfWeek.of("一二三四五六日".indexOf(if (text.last() == '天') '日' else text.last()) + 1)
                when {
                    // From a Wednesday, Friday here gives the Friday after this week's Sunday.
                    text.startsWith("") -> today
                        .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
                        .plusWeeks(1).with(dow)
                    // This may give a day earlier than today; the final branch returns today when
                    // the weekday matches.
                    text.startsWith("") -> today.with(dow)
                    else -> today.with(TemporalAdjusters.nextOrSame(dow))
                }
            }
        }
    } catch (e: DateTimeException) {
        // Callers then handle a single exception type.
        throw IllegalArgumentException("" + text + "”无效，请检查月份和日期")
    }
}
