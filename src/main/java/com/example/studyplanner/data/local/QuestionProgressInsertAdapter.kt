/*
 * Binds a QuestionProgressEntity's fields, in column order, to the ten positional parameters of an
 * INSERT OR REPLACE into question_progress.
 */
package com.example.studyplanner.data.local

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

import com.example.studyplanner.data.model.QuestionProgressEntity

internal class QuestionProgressInsertAdapter : EntityInsertAdapter<QuestionProgressEntity>() {
    /**
     * nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new rowid. A nonzero id replaces
     * the row that already has that id.
     */
    override fun createQuery(): String = "INSERT OR REPLACE INTO `question_progress` (`id`,`questionId`,`attempts`,`correctCount`,`wrongCount`,`lastAnsweredAt`,`inWrongBook`,`favorite`,`nextReviewAt`,`intervalDays`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

    override fun bind(statement: SQLiteStatement, entity: QuestionProgressEntity) {
        // Parameter indexes are 1-based and must follow the column list in createQuery.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.questionId)
        statement.bindLong(3, entity.attempts.toLong())
        statement.bindLong(4, entity.correctCount.toLong())
        statement.bindLong(5, entity.wrongCount.toLong())
        // Nullable timestamps are bound as SQL NULL rather than as a number.
        val _tmpLastAnsweredAt: Long? = entity.lastAnsweredAt
        if (_tmpLastAnsweredAt == null) {
            statement.bindNull(6)
        } else {
            statement.bindLong(6, _tmpLastAnsweredAt)
        }
        // Booleans are stored as 1 or 0, which matches the favorite = 1 test in the DAO's toggle
        // query.
        val _tmp: Int = if (entity.inWrongBook) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        val _tmp_1: Int = if (entity.favorite) 1 else 0
        statement.bindLong(8, _tmp_1.toLong())
        val _tmpNextReviewAt: Long? = entity.nextReviewAt
        if (_tmpNextReviewAt == null) {
            statement.bindNull(9)
        } else {
            statement.bindLong(9, _tmpNextReviewAt)
        }
        statement.bindLong(10, entity.intervalDays.toLong())
    }
}
