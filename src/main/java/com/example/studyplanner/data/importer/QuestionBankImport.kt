/*
 * Parses question bank JSON text into a ParsedQuestionBank, failing fast with an
 * IllegalArgumentException whose message names the 1-based question at fault. The top-level
 * function checks the name and the questions array, then passes each question object through the
 * private helpers for type, options and answers. Options and answers are re-serialized to JSON
 * strings for QuestionImportItem.
 */
package com.example.studyplanner.data.importer

import com.example.studyplanner.data.model.QuestionType
import com.example.studyplanner.data.repository.QuestionImportItem

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

fun parseQuestionBankJson(jsonText: String): ParsedQuestionBank {
    // Malformed JSON is rethrown as IllegalArgumentException, so callers handle a single exception
    // type for every failure.
    val root = try {
        JSONObject(jsonText)
    } catch (error: JSONException) {
        throw IllegalArgumentException("无法解析 JSON：${error.message}")
    }

    // A missing name reads as empty here, so absent and blank names are both rejected.
    val name = root.optString("name").trim()
    require(name.isNotEmpty()) { "缺少题库名称 name" }
    val description = root.optString("description").trim()
    val questionsArray = root.optJSONArray("questions")
        ?: throw IllegalArgumentException("缺少 questions 数组")
    require(questionsArray.length() > 0) { "questions 至少需要 1 道题" }
    require(questionsArray.length() <= 20_000) { "单个题库不能超过 20,000 道题" }

    val questions = (0 until questionsArray.length()).map { index ->
        val questionNumber = index + 1
        val questionObject = questionsArray.optJSONObject(index)
            ?: throw IllegalArgumentException("第 $questionNumber 题必须是对象")
        val type = parseQuestionType(questionObject.optString("type"), questionNumber)
        val prompt = questionObject.optString("prompt").trim()
        require(prompt.isNotEmpty()) { "第 $questionNumber 题缺少题干 prompt" }
        val options = parseStringArray(questionObject.optJSONArray("options"), "options", questionNumber)
        require(options.size >= 2) { "第 $questionNumber 题至少需要 2 个选项" }
        val answers = parseIntArray(questionObject.optJSONArray("answers"), "answers", questionNumber)
        require(answers.isNotEmpty()) { "第 $questionNumber 题至少需要 1 个正确答案" }
        if (type == QuestionType.Single) {
            require(answers.size == 1) { "第 $questionNumber 题是单选题，只能有 1 个正确答案" }
        }
        // Answers are 0-based option indices; e.g. with 3 options, an answer of 3 is rejected.
        val invalidAnswer = answers.firstOrNull { it !in options.indices }
        require(invalidAnswer == null) { "第 $questionNumber 题答案下标 $invalidAnswer 超出选项范围" }

        QuestionImportItem(
            type = type,
            prompt = prompt,
            optionsJson = JSONArray(options).toString(),
            answersJson = JSONArray(answers.distinct().sorted()).toString(),
            explanation = questionObject.optString("explanation").trim()
        )
    }

    return ParsedQuestionBank(name, description, questions)
}

private fun parseQuestionType(rawType: String, questionNumber: Int): QuestionType {
    // Matching ignores case and surrounding spaces, so " Single " is accepted.
    return when (rawType.trim().lowercase()) {
        "single" -> QuestionType.Single
        "multiple" -> QuestionType.Multiple
        "indeterminate" -> QuestionType.Indeterminate
        else -> throw IllegalArgumentException("第 $questionNumber 题 type 必须是 single、multiple 或 indeterminate")
    }
}

private fun parseStringArray(array: JSONArray?, fieldName: String, questionNumber: Int): List<String> {
    val values = array ?: throw IllegalArgumentException("第 $questionNumber 题缺少 $fieldName 数组")
    return (0 until values.length()).map { index ->
        val value = values.optString(index).trim()
        // Each entry is trimmed, and an empty or blank entry stops the whole import.
        require(value.isNotEmpty()) { "第 $questionNumber 题第 ${index + 1} 个选项不能为空" }
        value
    }
}

private fun parseIntArray(array: JSONArray?, fieldName: String, questionNumber: Int): List<Int> {
    val values = array ?: throw IllegalArgumentException("第 $questionNumber 题缺少 $fieldName 数组")
    return (0 until values.length()).map { index ->
        when (val value = values.opt(index)) {
            is Number -> value.toInt()
            else -> throw IllegalArgumentException("第 $questionNumber 题 $fieldName 只能填写数字下标")
        }
    }
}
