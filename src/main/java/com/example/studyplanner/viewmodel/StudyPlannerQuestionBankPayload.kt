package com.example.studyplanner.viewmodel

import com.example.studyplanner.data.importer.parseQuestionBankJson

/**
 * 解析题库 JSON 的纯函数逻辑。
 */
fun parseQuestionBankPayload(jsonText: String) =
    parseQuestionBankJson(jsonText)
