/*
 * Keeps per-question answer counts, wrong-book and favorite flags, and spaced-review timing in
 * question_progress. recordAnswer and toggleFavorite each read a row or try an update, then write
 * with upsert inside one transaction. incrementAnswer and markMastered change only rows that
 * already exist, in SQL. The bank-wide delete and reset find their rows through questions.bankId.
 */
package com.example.studyplanner.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

import com.example.studyplanner.data.model.QuestionProgressEntity

/**
 * 题目学习记忆 DAO。
 */
@Dao
interface QuestionProgressDao {
    @Query("SELECT * FROM question_progress WHERE questionId = :questionId LIMIT 1")
    suspend fun getForQuestion(questionId: Long): QuestionProgressEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsert(progress: QuestionProgressEntity)

    @Transaction
    suspend fun recordAnswer(questionId: Long, isCorrect: Boolean, answeredAt: Long) {
        // Because this runs inside the transaction, this read and the upsert below happen as one
        // atomic step.
        val current = getForQuestion(questionId) ?: QuestionProgressEntity(questionId = questionId)
        // 答对时复习间隔逐步拉长（最多 180 天），答错则重置为 1 天
        val nextIntervalDays = if (isCorrect) {
            // Correct answers step the interval from 0 to 1 to 3 days, then double it: 3, 6, 12,
            // 24, 48, 96. The next doubling gives 192, which is capped at 180.
            when (current.intervalDays) {
                0 -> 1
                1 -> 3
                else -> (current.intervalDays * 2).coerceAtMost(180)
            }
        } else {
            // A wrong answer restarts the interval at 1 day. Once inWrongBook is set below, it
            // stays set even after later correct answers.
            1
        }
        // The Long literals keep the millisecond product from overflowing Int, which 180 days
        // would. For example, 3 days adds 259,200,000 ms to answeredAt.
        upsert(
            current.copy(
                attempts = current.attempts + 1,
                correctCount = current.correctCount + if (isCorrect) 1 else 0,
                wrongCount = current.wrongCount + if (isCorrect) 0 else 1,
                lastAnsweredAt = answeredAt,
                inWrongBook = current.inWrongBook || !isCorrect,
                nextReviewAt = answeredAt + nextIntervalDays * 24L * 60L * 60L * 1000L,
                intervalDays = nextIntervalDays
            )
        )
    }

    @Transaction
    suspend fun toggleFavorite(questionId: Long) {
        // The UPDATE returns how many rows it changed. Nonzero means an existing row was flipped,
        // so no insert is needed.
        if (toggleFavoriteExisting(questionId) != 0) return

        // 尚无记录时新建一条已收藏的记录
        upsert(QuestionProgressEntity(questionId = questionId, favorite = true))
    }

    @Query(
        """
        UPDATE question_progress
        SET favorite = CASE WHEN favorite = 1 THEN 0 ELSE 1 END
        WHERE questionId = :questionId
        """
    )
    suspend fun toggleFavoriteExisting(questionId: Long): Int

    /**
     * Reads questions, so run this before that bank's questions are deleted.
     */
    @Query("DELETE FROM question_progress WHERE questionId IN (SELECT id FROM questions WHERE bankId = :bankId)")
    suspend fun deleteByBankId(bankId: Long)

    /**
     * Only the wrong-book state and the last answer time are cleared; attempts, correctCount and
     * review scheduling stay as they were.
     */
    @Query("UPDATE question_progress SET inWrongBook = 0, wrongCount = 0, lastAnsweredAt = NULL WHERE questionId IN (SELECT id FROM questions WHERE bankId = :bankId)")
    suspend fun resetByBankId(bankId: Long)

    @Query(
        """
        UPDATE question_progress
        SET inWrongBook = 0,
            attempts = CASE WHEN attempts < 2 THEN 2 ELSE attempts END,
            correctCount = CASE WHEN correctCount < 2 THEN 2 ELSE correctCount END
        WHERE questionId = :questionId
        """
    )
    /**
     * Clears the wrong-book flag and raises attempts and correctCount to at least 2 without
     * lowering larger values. Does nothing when the question has no row.
     */
    suspend fun markMastered(questionId: Long)

    @Query(
        """
        UPDATE question_progress
        SET attempts = attempts + 1,
            correctCount = correctCount + CASE WHEN :isCorrect THEN 1 ELSE 0 END,
            wrongCount = wrongCount + CASE WHEN :isCorrect THEN 0 ELSE 1 END,
            lastAnsweredAt = :answeredAt,
            inWrongBook = CASE WHEN :isCorrect THEN inWrongBook ELSE 1 END
        WHERE questionId = :questionId
        """
    )
    /**
     * Unlike recordAnswer, this leaves nextReviewAt and intervalDays unchanged and creates no row.
     * It returns 0 when the question has none.
     */
    suspend fun incrementAnswer(questionId: Long, isCorrect: Boolean, answeredAt: Long): Int
}
