/*
 * Implements QuestionDao on a RoomDatabase: it batch-inserts questions, streams each bank's
 * questions joined with their progress rows, and deletes a bank's questions. One AppConverters
 * instance is shared by the insert binding and both read paths, so QuestionType values go to text
 * on write and back on read. The two writes run through performSuspending as suspending
 * transactions. The two reads return Flows that run the query again whenever the questions or
 * question_progress table changes. Both read paths map a fixed sixteen-column row into a
 * QuestionWithProgress in the same way.
 */
package com.example.studyplanner.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.studyplanner.data.model.QuestionEntity
import com.example.studyplanner.data.model.QuestionType
import com.example.studyplanner.data.model.QuestionWithProgress
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class QuestionDao_Impl(
  __db: RoomDatabase,
) : QuestionDao {
  private val __db: RoomDatabase

  /**
   * Shared by bind (questionTypeToString) and both row mappers (stringToQuestionType), so any text
   * written for a type must convert back to the same QuestionType when read.
   */
  private val __appConverters: AppConverters = AppConverters()

  private val __insertAdapterOfQuestionEntity: EntityInsertAdapter<QuestionEntity>
  /**
   * The constructor's database handle is stored before the insert adapter is built, because the
   * adapter is owned by this instance and used only from insertAll.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfQuestionEntity = object : EntityInsertAdapter<QuestionEntity>() {
      // nullif(?, 0) turns an entity id of 0 into NULL, so an id of 0 means "not yet assigned,"
      // while any other id is inserted as given; OR ABORT makes a constraint conflict, such as a
      // duplicate id, raise an error instead of replacing the row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `questions` (`id`,`bankId`,`type`,`prompt`,`optionsJson`,`answersJson`,`explanation`,`sortOrder`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)"

      // Binding positions 1 to 8 follow the column list in createQuery, so adding or reordering a
      // column means changing both places together.
      protected override fun bind(statement: SQLiteStatement, entity: QuestionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.bankId)
        // The enum is stored through the converter as text, which is why the read paths run
        // getText followed by stringToQuestionType.
        val _tmp: String = __appConverters.questionTypeToString(entity.type)
        statement.bindText(3, _tmp)
        statement.bindText(4, entity.prompt)
        statement.bindText(5, entity.optionsJson)
        statement.bindText(6, entity.answersJson)
        statement.bindText(7, entity.explanation)
        // sortOrder is widened from Int to Long to bind it, and the read paths narrow it back with
        // toInt.
        statement.bindLong(8, entity.sortOrder.toLong())
      }
    }
  }

  /**
   * The whole list is inserted inside one write transaction, so a failing row stops the batch with
   * an error; an empty list writes nothing.
   */
  public override suspend fun insertAll(questions: List<QuestionEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuestionEntity.insert(_connection, questions)
  }

  /**
   * The LEFT JOIN keeps every question in the bank even when it has no question_progress row, and
   * all progress fields are then null; rows come back in ascending sortOrder.
   */
  public override fun observeQuestionsForBank(bankId: Long): Flow<List<QuestionWithProgress>> {
    val _sql: String = """
        |
        |        SELECT
        |            questions.id,
        |            questions.bankId,
        |            questions.type,
        |            questions.prompt,
        |            questions.optionsJson,
        |            questions.answersJson,
        |            questions.explanation,
        |            questions.sortOrder,
        |            question_progress.attempts,
        |            question_progress.correctCount,
        |            question_progress.wrongCount,
        |            question_progress.lastAnsweredAt,
        |            question_progress.inWrongBook,
        |            question_progress.favorite,
        |            question_progress.nextReviewAt,
        |            question_progress.intervalDays
        |        FROM questions
        |        LEFT JOIN question_progress ON question_progress.questionId = questions.id
        |        WHERE questions.bankId = ?
        |        ORDER BY questions.sortOrder ASC
        |        
        """.trimMargin()
    // The Flow watches both tables and runs the block again after writes to either of them, each
    // time emitting a newly built list.
    return createFlow(__db, false, arrayOf("questions", "question_progress")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The query has exactly one placeholder, so only index 1 is bound.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bankId)
        // These indexes are positions in the SELECT list, not name lookups; changing the order of
        // the selected columns without updating them would read the wrong fields.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfBankId: Int = 1
        val _columnIndexOfType: Int = 2
        val _columnIndexOfPrompt: Int = 3
        val _columnIndexOfOptionsJson: Int = 4
        val _columnIndexOfAnswersJson: Int = 5
        val _columnIndexOfExplanation: Int = 6
        val _columnIndexOfSortOrder: Int = 7
        val _columnIndexOfAttempts: Int = 8
        val _columnIndexOfCorrectCount: Int = 9
        val _columnIndexOfWrongCount: Int = 10
        val _columnIndexOfLastAnsweredAt: Int = 11
        val _columnIndexOfInWrongBook: Int = 12
        val _columnIndexOfFavorite: Int = 13
        val _columnIndexOfNextReviewAt: Int = 14
        val _columnIndexOfIntervalDays: Int = 15
        val _result: MutableList<QuestionWithProgress> = mutableListOf()
        // Each step moves to the next row until the result is used up; a bank with no questions
        // gives an empty list, not an error.
        while (_stmt.step()) {
          val _item: QuestionWithProgress
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpBankId: Long
          _tmpBankId = _stmt.getLong(_columnIndexOfBankId)
          val _tmpType: QuestionType
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfType)
          // The text from the type column has to be a value that stringToQuestionType accepts, or
          // the row cannot be mapped.
          _tmpType = __appConverters.stringToQuestionType(_tmp_1)
          val _tmpPrompt: String
          _tmpPrompt = _stmt.getText(_columnIndexOfPrompt)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpAnswersJson: String
          _tmpAnswersJson = _stmt.getText(_columnIndexOfAnswersJson)
          val _tmpExplanation: String
          _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
          val _tmpSortOrder: Int
          // The stored value is read as Long and cut down to Int, so a value outside the Int range
          // would not survive the conversion unchanged.
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          // Each progress column is checked with isNull first, because getLong on SQL NULL yields
          // 0; this keeps "no progress row" (null) separate from a real count of 0.
          val _tmpAttempts: Int?
          if (_stmt.isNull(_columnIndexOfAttempts)) {
            _tmpAttempts = null
          } else {
            _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          }
          val _tmpCorrectCount: Int?
          if (_stmt.isNull(_columnIndexOfCorrectCount)) {
            _tmpCorrectCount = null
          } else {
            _tmpCorrectCount = _stmt.getLong(_columnIndexOfCorrectCount).toInt()
          }
          val _tmpWrongCount: Int?
          if (_stmt.isNull(_columnIndexOfWrongCount)) {
            _tmpWrongCount = null
          } else {
            _tmpWrongCount = _stmt.getLong(_columnIndexOfWrongCount).toInt()
          }
          val _tmpLastAnsweredAt: Long?
          if (_stmt.isNull(_columnIndexOfLastAnsweredAt)) {
            _tmpLastAnsweredAt = null
          } else {
            _tmpLastAnsweredAt = _stmt.getLong(_columnIndexOfLastAnsweredAt)
          }
          val _tmpInWrongBook: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfInWrongBook)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfInWrongBook).toInt()
          }
          // The flag is stored as an integer: any nonzero value maps to true (1 gives true, 0
          // gives false), and NULL from a missing progress row stays null.
          _tmpInWrongBook = _tmp_2?.let { it != 0 }
          val _tmpFavorite: Boolean?
          val _tmp_3: Int?
          if (_stmt.isNull(_columnIndexOfFavorite)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfFavorite).toInt()
          }
          _tmpFavorite = _tmp_3?.let { it != 0 }
          val _tmpNextReviewAt: Long?
          if (_stmt.isNull(_columnIndexOfNextReviewAt)) {
            _tmpNextReviewAt = null
          } else {
            _tmpNextReviewAt = _stmt.getLong(_columnIndexOfNextReviewAt)
          }
          val _tmpIntervalDays: Int?
          if (_stmt.isNull(_columnIndexOfIntervalDays)) {
            _tmpIntervalDays = null
          } else {
            _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          }
          // Arguments are passed by position, so their order must match the QuestionWithProgress
          // constructor parameters exactly.
          _item = QuestionWithProgress(_tmpId,_tmpBankId,_tmpType,_tmpPrompt,_tmpOptionsJson,_tmpAnswersJson,_tmpExplanation,_tmpSortOrder,_tmpAttempts,_tmpCorrectCount,_tmpWrongCount,_tmpLastAnsweredAt,_tmpInWrongBook,_tmpFavorite,_tmpNextReviewAt,_tmpIntervalDays)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The INNER JOIN together with inWrongBook = 1 returns only questions that have a progress row
   * whose flag equals exactly 1; a stored 2 would be mapped to true elsewhere but is left out
   * here. The newest lastAnsweredAt comes first, ties fall back to sortOrder, and in SQLite a NULL
   * lastAnsweredAt sorts last under DESC.
   */
  public override fun observeWrongQuestionsForBank(bankId: Long): Flow<List<QuestionWithProgress>> {
    val _sql: String = """
        |
        |        SELECT
        |            questions.id,
        |            questions.bankId,
        |            questions.type,
        |            questions.prompt,
        |            questions.optionsJson,
        |            questions.answersJson,
        |            questions.explanation,
        |            questions.sortOrder,
        |            question_progress.attempts,
        |            question_progress.correctCount,
        |            question_progress.wrongCount,
        |            question_progress.lastAnsweredAt,
        |            question_progress.inWrongBook,
        |            question_progress.favorite,
        |            question_progress.nextReviewAt,
        |            question_progress.intervalDays
        |        FROM questions
        |        INNER JOIN question_progress ON question_progress.questionId = questions.id
        |        WHERE questions.bankId = ? AND question_progress.inWrongBook = 1
        |        ORDER BY question_progress.lastAnsweredAt DESC, questions.sortOrder ASC
        |        
        """.trimMargin()
    // Like the full list, this Flow is rebuilt after any change to either table, so a question
    // moves in or out of the result as its wrong-book flag changes.
    return createFlow(__db, false, arrayOf("questions", "question_progress")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bankId)
        // The SELECT list is the same as in observeQuestionsForBank, so these positions match the
        // ones there.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfBankId: Int = 1
        val _columnIndexOfType: Int = 2
        val _columnIndexOfPrompt: Int = 3
        val _columnIndexOfOptionsJson: Int = 4
        val _columnIndexOfAnswersJson: Int = 5
        val _columnIndexOfExplanation: Int = 6
        val _columnIndexOfSortOrder: Int = 7
        val _columnIndexOfAttempts: Int = 8
        val _columnIndexOfCorrectCount: Int = 9
        val _columnIndexOfWrongCount: Int = 10
        val _columnIndexOfLastAnsweredAt: Int = 11
        val _columnIndexOfInWrongBook: Int = 12
        val _columnIndexOfFavorite: Int = 13
        val _columnIndexOfNextReviewAt: Int = 14
        val _columnIndexOfIntervalDays: Int = 15
        val _result: MutableList<QuestionWithProgress> = mutableListOf()
        while (_stmt.step()) {
          val _item: QuestionWithProgress
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpBankId: Long
          _tmpBankId = _stmt.getLong(_columnIndexOfBankId)
          val _tmpType: QuestionType
          val _tmp_1: String
          _tmp_1 = _stmt.getText(_columnIndexOfType)
          _tmpType = __appConverters.stringToQuestionType(_tmp_1)
          val _tmpPrompt: String
          _tmpPrompt = _stmt.getText(_columnIndexOfPrompt)
          val _tmpOptionsJson: String
          _tmpOptionsJson = _stmt.getText(_columnIndexOfOptionsJson)
          val _tmpAnswersJson: String
          _tmpAnswersJson = _stmt.getText(_columnIndexOfAnswersJson)
          val _tmpExplanation: String
          _tmpExplanation = _stmt.getText(_columnIndexOfExplanation)
          val _tmpSortOrder: Int
          _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          // With the INNER JOIN each row has a progress row, but its columns can still be NULL and
          // so are checked the same way.
          val _tmpAttempts: Int?
          if (_stmt.isNull(_columnIndexOfAttempts)) {
            _tmpAttempts = null
          } else {
            _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          }
          val _tmpCorrectCount: Int?
          if (_stmt.isNull(_columnIndexOfCorrectCount)) {
            _tmpCorrectCount = null
          } else {
            _tmpCorrectCount = _stmt.getLong(_columnIndexOfCorrectCount).toInt()
          }
          val _tmpWrongCount: Int?
          if (_stmt.isNull(_columnIndexOfWrongCount)) {
            _tmpWrongCount = null
          } else {
            _tmpWrongCount = _stmt.getLong(_columnIndexOfWrongCount).toInt()
          }
          val _tmpLastAnsweredAt: Long?
          if (_stmt.isNull(_columnIndexOfLastAnsweredAt)) {
            _tmpLastAnsweredAt = null
          } else {
            _tmpLastAnsweredAt = _stmt.getLong(_columnIndexOfLastAnsweredAt)
          }
          val _tmpInWrongBook: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfInWrongBook)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfInWrongBook).toInt()
          }
          // Because of the WHERE filter this is true for every row this query returns.
          _tmpInWrongBook = _tmp_2?.let { it != 0 }
          val _tmpFavorite: Boolean?
          val _tmp_3: Int?
          if (_stmt.isNull(_columnIndexOfFavorite)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfFavorite).toInt()
          }
          _tmpFavorite = _tmp_3?.let { it != 0 }
          val _tmpNextReviewAt: Long?
          if (_stmt.isNull(_columnIndexOfNextReviewAt)) {
            _tmpNextReviewAt = null
          } else {
            _tmpNextReviewAt = _stmt.getLong(_columnIndexOfNextReviewAt)
          }
          val _tmpIntervalDays: Int?
          if (_stmt.isNull(_columnIndexOfIntervalDays)) {
            _tmpIntervalDays = null
          } else {
            _tmpIntervalDays = _stmt.getLong(_columnIndexOfIntervalDays).toInt()
          }
          _item = QuestionWithProgress(_tmpId,_tmpBankId,_tmpType,_tmpPrompt,_tmpOptionsJson,_tmpAnswersJson,_tmpExplanation,_tmpSortOrder,_tmpAttempts,_tmpCorrectCount,_tmpWrongCount,_tmpLastAnsweredAt,_tmpInWrongBook,_tmpFavorite,_tmpNextReviewAt,_tmpIntervalDays)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every question whose bankId matches, inside a write transaction; a bank with no
   * questions deletes nothing and raises no error.
   */
  public override suspend fun deleteByBankId(bankId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM questions WHERE bankId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    try {
      _stmt.bindLong(_argIndex, bankId)
      // For a DELETE a single step runs the statement; no rows are read back.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The list is empty because the only converter in use, AppConverters, is created directly in
     * this class and not supplied from outside.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
