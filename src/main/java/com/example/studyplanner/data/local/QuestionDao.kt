/*
 * Declares the question operations callers use, keyed by bank id: a bulk insert, two Flow
 * observers that emit QuestionWithProgress lists, and a delete by bank id.
 */
package com.example.studyplanner.data.local

import com.example.studyplanner.data.model.QuestionEntity
import com.example.studyplanner.data.model.QuestionWithProgress

import kotlinx.coroutines.flow.Flow

interface QuestionDao {
    suspend fun insertAll(questions: List<QuestionEntity>)

    fun observeQuestionsForBank(bankId: Long): Flow<List<QuestionWithProgress>>

    fun observeWrongQuestionsForBank(bankId: Long): Flow<List<QuestionWithProgress>>

    suspend fun deleteByBankId(bankId: Long)
}
