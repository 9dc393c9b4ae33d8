/*
 * Reads and writes per-question answer progress in the question_progress table through a
 * RoomDatabase. Each query method prepares one SQL statement, binds arguments by position, steps
 * it and closes it in a finally block, all inside performSuspending. recordAnswer and
 * toggleFavorite instead wrap the interface's own bodies in a transaction. The counter UPDATEs
 * return how many rows changed, so 0 tells the caller no progress row matched. The bank-wide
 * delete and reset find their rows through a subquery on the questions table's bankId.
 */
package com.example.studyplanner.data.local

import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.studyplanner.data.model.QuestionProgressEntity

import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class QuestionProgressDao_Impl(
  __db: RoomDatabase,
) : QuestionProgressDao {
  /**
   * The constructor parameter shadows this field, so init assigns it through this; every statement
   * below runs on this database.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfQuestionProgressEntity: QuestionProgressInsertAdapter
  init {
    this.__db = __db
    this.__insertAdapterOfQuestionProgressEntity = QuestionProgressInsertAdapter()
  }

  /**
   * Hands the entity to the insert adapter; the false, true arguments give a writable connection
   * inside a transaction.
   */
  public override suspend fun upsert(progress: QuestionProgressEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuestionProgressEntity.insert(_connection, progress)
  }

  /**
   * The interface's body runs inside one transaction, so its read and write cannot interleave with
   * another answer.
   */
  public override suspend fun recordAnswer(
    questionId: Long,
    isCorrect: Boolean,
    answeredAt: Long,
  ): Unit = performInTransactionSuspending(__db) {
    super@QuestionProgressDao_Impl.recordAnswer(questionId, isCorrect, answeredAt)
  }

  /**
   * As with recordAnswer, the interface's body runs as one transaction, so no other write can land
   * between its steps.
   */
  public override suspend fun toggleFavorite(questionId: Long): Unit = performInTransactionSuspending(__db) {
    super@QuestionProgressDao_Impl.toggleFavorite(questionId)
  }

  public override suspend fun getForQuestion(questionId: Long): QuestionProgressEntity? {
    val _sql: String = "SELECT * FROM question_progress WHERE questionId = ? LIMIT 1"
    // The true, false arguments make this a read-only connection outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, questionId)
        // Columns are looked up by name, so the SELECT * column order does not matter, but a
        // missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfQuestionId: Int = getColumnIndexOrThrow(_stmt, "questionId")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfCorrectCount: Int = getColumnIndexOrThrow(_stmt, "correctCount")
        val _columnIndexOfWrongCount: Int = getColumnIndexOrThrow(_stmt, "wrongCount")
        val _columnIndexOfLastAnsweredAt: Int = getColumnIndexOrThrow(_stmt, "lastAnsweredAt")
        val _columnIndexOfInWrongBook: Int = getColumnIndexOrThrow(_stmt, "inWrongBook")
        val _columnIndexOfFavorite: Int = getColumnIndexOrThrow(_stmt, "favorite")
        val _columnIndexOfNextReviewAt: Int = getColumnIndexOrThrow(_stmt, "nextReviewAt")
        val _columnIndexOfIntervalDays: Int = getColumnIndexOrThrow(_stmt, "intervalDays")
        // LIMIT 1 with a single step maps only the first matching row; no row gives null.
        val _result: QuestionProgressEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpQuestionId: Long
          _tmpQuestionId = _stmt.getLong(_columnIndexOfQuestionId)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpCorrectCount: Int
          _tmpCorrectCount = _stmt.getLong(_columnIndexOfCorrectCount).toInt()
          val _tmpWrongCount: Int
          _tmpWrongCount = _stmt.getLong(_columnIndexOfWrongCount).toInt()
          val _tmpLastAnsweredAt: Long?
          if (_stmt.isNull(_columnIndexOfLastAnsweredAt)) {
            _tmpLastAnsweredAt = null
          } else {
            _tmpLastAnsweredAt = _stmt.getLong(_columnIndexOfLastAnsweredAt)
          }
          val _tmpInWrongBook: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfInWrongBook).toInt()
          // Booleans are stored as integers and any nonzero value reads as true, so 1 and 2 both
          // give true.
          _tmpInWrongBook = _tmp != 0
          val _tmpFavorite: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFavorite).toInt()
          _tmpFavorite = _tmp_1 != 0
          val _tmpNextReviewAt: Long?
          if (_stmt.isNull(_columnIndexOfNextReviewAt)) {
            _tmpNextReviewAt = null
          } else {
            _tmpNextReviewAt = _stmt.getLong(_columnIndexOfNextReviewAt)
          }
          val _tmpIntervalDays: Int
          _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          _result = QuestionProgressEntity(_tmpId,_tmpQuestionId,_tmpAttempts,_tmpCorrectCount,_tmpWrongCount,_tmpLastAnsweredAt,_tmpInWrongBook,_tmpFavorite,_tmpNextReviewAt,_tmpIntervalDays)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun toggleFavoriteExisting(questionId: Long): Int {
    // The CASE flips only an exact 1 to 0; 0, or any other value, becomes 1. Example: favorite 1
    // becomes 0, favorite 0 becomes 1.
    val _sql: String = """
        |
        |        UPDATE question_progress
        |        SET favorite = CASE WHEN favorite = 1 THEN 0 ELSE 1 END
        |        WHERE questionId = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, questionId)
        _stmt.step()
        // Counts the rows the UPDATE changed; 0 when no row has this questionId, since nothing is
        // inserted here.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deleteByBankId(bankId: Long) {
    // The subquery selects every question id in the bank, so progress for all its questions goes
    // in one statement; the questions themselves are untouched.
    val _sql: String = "DELETE FROM question_progress WHERE questionId IN (SELECT id FROM questions WHERE bankId = ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bankId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun resetByBankId(bankId: Long) {
    // Clears only wrong-book state, wrongCount and lastAnsweredAt; attempts, correctCount,
    // favorite, nextReviewAt and intervalDays keep their values.
    val _sql: String = "UPDATE question_progress SET inWrongBook = 0, wrongCount = 0, lastAnsweredAt = NULL WHERE questionId IN (SELECT id FROM questions WHERE bankId = ?)"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bankId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun markMastered(questionId: Long) {
    // Puts a floor of 2 under attempts and correctCount and leaves higher values alone. Example:
    // attempts 1 and correctCount 0 become 2 and 2, while attempts 5 and correctCount 3 stay.
    // inWrongBook becomes 0 either way.
    val _sql: String = """
        |
        |        UPDATE question_progress
        |        SET inWrongBook = 0,
        |            attempts = CASE WHEN attempts < 2 THEN 2 ELSE attempts END,
        |            correctCount = CASE WHEN correctCount < 2 THEN 2 ELSE correctCount END
        |        WHERE questionId = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, questionId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun incrementAnswer(
    questionId: Long,
    isCorrect: Boolean,
    answeredAt: Long,
  ): Int {
    // With isCorrect true each flag binds 1: correctCount +1, wrongCount +0, inWrongBook
    // unchanged. With false: correctCount +0, wrongCount +1, inWrongBook forced to 1. attempts
    // always rises by 1 and lastAnsweredAt takes answeredAt.
    val _sql: String = """
        |
        |        UPDATE question_progress
        |        SET attempts = attempts + 1,
        |            correctCount = correctCount + CASE WHEN ? THEN 1 ELSE 0 END,
        |            wrongCount = wrongCount + CASE WHEN ? THEN 0 ELSE 1 END,
        |            lastAnsweredAt = ?,
        |            inWrongBook = CASE WHEN ? THEN inWrongBook ELSE 1 END
        |        WHERE questionId = ?
        |        
        """.trimMargin()
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // isCorrect appears three times, so it is bound three times as 1/0.
        var _argIndex: Int = 1
        val _tmp: Int = if (isCorrect) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        val _tmp_1: Int = if (isCorrect) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_1.toLong())
        _argIndex = 3
        _stmt.bindLong(_argIndex, answeredAt)
        _argIndex = 4
        val _tmp_2: Int = if (isCorrect) 1 else 0
        _stmt.bindLong(_argIndex, _tmp_2.toLong())
        _argIndex = 5
        // The fifth placeholder is the WHERE clause, so indexes 1 to 5 must follow the order of
        // the ? marks in the SQL.
        _stmt.bindLong(_argIndex, questionId)
        _stmt.step()
        // Returns 0 when no progress row matches, leaving the caller to create one.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Empty because no query here binds or reads a type that needs a converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
