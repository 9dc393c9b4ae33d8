/*
 * Implements QuestionBankDao on Room's connection API for question banks that can be grouped into
 * folders. Inserts use one adapter built in init. Updates, deletes and reads prepare a fresh
 * statement per call, bind by position and close it in a finally block. The two summary flows join
 * banks with their questions and progress rows to count questions and wrong-book entries, and they
 * rerun when any of those three tables changes. The plain reads return stored rows, including the
 * stored questionCount column. Banks are ordered by sortOrder, with an unset sortOrder last, then
 * newest first.
 */
package com.example.studyplanner.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.studyplanner.data.model.QuestionBankEntity
import com.example.studyplanner.data.model.QuestionBankSummary

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class QuestionBankDao_Impl(
  __db: RoomDatabase,
) : QuestionBankDao {
  /**
   * Every statement in this class runs on this database; it is assigned once in init.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by each insert call.
   */
  private val __insertAdapterOfQuestionBankEntity: EntityInsertAdapter<QuestionBankEntity>
  init {
    this.__db = __db
    // OR ABORT makes an id that already exists fail the insert and throw, instead of replacing the
    // bank.
    this.__insertAdapterOfQuestionBankEntity = object : EntityInsertAdapter<QuestionBankEntity>() {
      // nullif turns id 0 into NULL so SQLite assigns a fresh rowid.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `question_banks` (`id`,`name`,`description`,`questionCount`,`folderId`,`sortOrder`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      // Positions follow the column list in createQuery; folderId and sortOrder are nullable, so a
      // bank outside any folder or without a manual position stores NULL there.
      protected override fun bind(statement: SQLiteStatement, entity: QuestionBankEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.description)
        // The stored questionCount is written as given; the summary queries do not read it and
        // count the questions themselves.
        statement.bindLong(4, entity.questionCount.toLong())
        val _tmpFolderId: Long? = entity.folderId
        if (_tmpFolderId == null) {
          statement.bindNull(5)
        } else {
          statement.bindLong(5, _tmpFolderId)
        }
        val _tmpSortOrder: Int? = entity.sortOrder
        if (_tmpSortOrder == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpSortOrder.toLong())
        }
        statement.bindLong(7, entity.createdAt)
      }
    }
  }

  /**
   * Returns the id SQLite stored; a bank with id 0 receives a newly assigned rowid.
   */
  public override suspend fun insert(bank: QuestionBankEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfQuestionBankEntity.insertAndReturnId(_connection, bank)
    _result
  }

  /**
   * Re-runs when banks, questions or progress change, since all three feed the counts.
   */
  public override fun observeSummariesInFolder(folderId: Long?): Flow<List<QuestionBankSummary>> {
    // The LEFT JOINs keep banks that have no questions: such a bank yields one row with q.id NULL,
    // so COUNT(q.id) is 0 and the CASE feeds 0 to SUM. folderId IS ? matches NULL when NULL is
    // bound, which = would not. Example: sortOrder values 2, NULL and 1 sort as 1, 2, NULL,
    // because sortOrder IS NULL is 0 for set values.
    val _sql: String = """
        |
        |        SELECT b.id, b.name, b.description, b.folderId, b.sortOrder, b.createdAt,
        |               COUNT(q.id) AS questionCount,
        |               SUM(CASE WHEN p.inWrongBook = 1 THEN 1 ELSE 0 END) AS wrongCount
        |        FROM question_banks b
        |        LEFT JOIN questions q ON q.bankId = b.id
        |        LEFT JOIN question_progress p ON p.questionId = q.id
        |        WHERE b.folderId IS ?
        |        GROUP BY b.id
        |        ORDER BY b.sortOrder IS NULL ASC, b.sortOrder ASC, b.createdAt DESC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("question_banks", "questions", "question_progress")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Binding NULL selects the banks that have no folder, through the IS comparison.
        if (folderId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, folderId)
        }
        // Indices follow the select list: id, name, description, folderId, sortOrder, createdAt,
        // questionCount, wrongCount.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfName: Int = 1
        val _columnIndexOfDescription: Int = 2
        val _columnIndexOfFolderId: Int = 3
        val _columnIndexOfSortOrder: Int = 4
        val _columnIndexOfCreatedAt: Int = 5
        // Fixed positions replace name lookups here, so the select list and these numbers must
        // change together.
        val _columnIndexOfQuestionCount: Int = 6
        val _columnIndexOfWrongCount: Int = 7
        val _result: MutableList<QuestionBankSummary> = mutableListOf()
        // A folder with no banks gives an empty list.
        while (_stmt.step()) {
          val _item: QuestionBankSummary
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpFolderId: Long?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          }
          val _tmpSortOrder: Int?
          if (_stmt.isNull(_columnIndexOfSortOrder)) {
            _tmpSortOrder = null
          } else {
            _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpQuestionCount: Int
          // This is the live count from the join, not the bank's stored questionCount column.
          _tmpQuestionCount = _stmt.getLong(_columnIndexOfQuestionCount).toInt()
          val _tmpWrongCount: Int
          // wrongCount is not NULL here, since each bank row feeds SUM at least one 0 or 1 from
          // the CASE.
          _tmpWrongCount = _stmt.getLong(_columnIndexOfWrongCount).toInt()
          // The constructor order differs from the select list: questionCount comes before
          // folderId, and wrongCount is last.
          _item = QuestionBankSummary(_tmpId,_tmpName,_tmpDescription,_tmpQuestionCount,_tmpFolderId,_tmpSortOrder,_tmpCreatedAt,_tmpWrongCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same query as observeSummariesInFolder without the folder filter, so banks from every
   * folder come back in one list, ordered only by sortOrder and createdAt.
   */
  public override fun observeSummaries(): Flow<List<QuestionBankSummary>> {
    val _sql: String = """
        |
        |        SELECT b.id, b.name, b.description, b.folderId, b.sortOrder, b.createdAt,
        |               COUNT(q.id) AS questionCount,
        |               SUM(CASE WHEN p.inWrongBook = 1 THEN 1 ELSE 0 END) AS wrongCount
        |        FROM question_banks b
        |        LEFT JOIN questions q ON q.bankId = b.id
        |        LEFT JOIN question_progress p ON p.questionId = q.id
        |        GROUP BY b.id
        |        ORDER BY b.sortOrder IS NULL ASC, b.sortOrder ASC, b.createdAt DESC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("question_banks", "questions", "question_progress")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices follow the select list: id, name, description, folderId, sortOrder, createdAt,
        // questionCount, wrongCount.
        val _columnIndexOfId: Int = 0
        val _columnIndexOfName: Int = 1
        val _columnIndexOfDescription: Int = 2
        val _columnIndexOfFolderId: Int = 3
        val _columnIndexOfSortOrder: Int = 4
        val _columnIndexOfCreatedAt: Int = 5
        val _columnIndexOfQuestionCount: Int = 6
        val _columnIndexOfWrongCount: Int = 7
        val _result: MutableList<QuestionBankSummary> = mutableListOf()
        while (_stmt.step()) {
          val _item: QuestionBankSummary
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpFolderId: Long?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          }
          val _tmpSortOrder: Int?
          if (_stmt.isNull(_columnIndexOfSortOrder)) {
            _tmpSortOrder = null
          } else {
            _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpQuestionCount: Int
          _tmpQuestionCount = _stmt.getLong(_columnIndexOfQuestionCount).toInt()
          val _tmpWrongCount: Int
          _tmpWrongCount = _stmt.getLong(_columnIndexOfWrongCount).toInt()
          _item = QuestionBankSummary(_tmpId,_tmpName,_tmpDescription,_tmpQuestionCount,_tmpFolderId,_tmpSortOrder,_tmpCreatedAt,_tmpWrongCount)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null when no bank has this id; questionCount here is the stored column, not a count of
   * questions.
   */
  public override suspend fun getById(bankId: Long): QuestionBankEntity? {
    val _sql: String = "SELECT * FROM question_banks WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bankId)
        // Columns are looked up by name because the query uses SELECT *; a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfQuestionCount: Int = getColumnIndexOrThrow(_stmt, "questionCount")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: QuestionBankEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpQuestionCount: Int
          _tmpQuestionCount = _stmt.getLong(_columnIndexOfQuestionCount).toInt()
          val _tmpFolderId: Long?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          }
          val _tmpSortOrder: Int?
          if (_stmt.isNull(_columnIndexOfSortOrder)) {
            _tmpSortOrder = null
          } else {
            _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = QuestionBankEntity(_tmpId,_tmpName,_tmpDescription,_tmpQuestionCount,_tmpFolderId,_tmpSortOrder,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the banks of one folder once, in the same order the summary flows use; a null folderId
   * returns the banks that have no folder.
   */
  public override suspend fun getInFolderOrdered(folderId: Long?): List<QuestionBankEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM question_banks
        |        WHERE folderId IS ?
        |        ORDER BY sortOrder IS NULL ASC, sortOrder ASC, createdAt DESC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (folderId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, folderId)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfQuestionCount: Int = getColumnIndexOrThrow(_stmt, "questionCount")
        val _columnIndexOfFolderId: Int = getColumnIndexOrThrow(_stmt, "folderId")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<QuestionBankEntity> = mutableListOf()
        // Each matching bank row becomes one entity; an empty folder gives an empty list.
        while (_stmt.step()) {
          val _item: QuestionBankEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpQuestionCount: Int
          _tmpQuestionCount = _stmt.getLong(_columnIndexOfQuestionCount).toInt()
          val _tmpFolderId: Long?
          if (_stmt.isNull(_columnIndexOfFolderId)) {
            _tmpFolderId = null
          } else {
            _tmpFolderId = _stmt.getLong(_columnIndexOfFolderId)
          }
          val _tmpSortOrder: Int?
          if (_stmt.isNull(_columnIndexOfSortOrder)) {
            _tmpSortOrder = null
          } else {
            _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = QuestionBankEntity(_tmpId,_tmpName,_tmpDescription,_tmpQuestionCount,_tmpFolderId,_tmpSortOrder,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only the name; an unknown id updates nothing.
   */
  public override suspend fun rename(bankId: Long, name: String) {
    val _sql: String = "UPDATE question_banks SET name = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        _stmt.bindLong(_argIndex, bankId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets folderId and sortOrder together in one statement; a null sortOrder places the bank after
   * the banks that have one in its new folder, where it is ordered by createdAt.
   */
  public override suspend fun moveToFolder(
    bankId: Long,
    folderId: Long?,
    sortOrder: Int?,
  ) {
    // The three placeholders bind in order: folderId, sortOrder, then the bank id.
    val _sql: String = "UPDATE question_banks SET folderId = ?, sortOrder = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (folderId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, folderId)
        }
        _argIndex = 2
        if (sortOrder == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, sortOrder.toLong())
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, bankId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A null sortOrder moves the bank behind every bank with a set order in the same folder.
   */
  public override suspend fun updateSortOrder(bankId: Long, sortOrder: Int?) {
    val _sql: String = "UPDATE question_banks SET sortOrder = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (sortOrder == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, sortOrder.toLong())
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, bankId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * With foreign keys on, the bank's questions and their progress go with it.
   */
  public override suspend fun deleteById(bankId: Long) {
    val _sql: String = "DELETE FROM question_banks WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, bankId)
        // An unknown id deletes nothing and raises no error.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses = rather than IS and takes a non-null folderId, so banks without a folder are never
   * returned; the query states no row order.
   */
  public override suspend fun getIdsInFolder(folderId: Long): List<Long> {
    val _sql: String = "SELECT id FROM question_banks WHERE folderId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, folderId)
        val _result: MutableList<Long> = mutableListOf()
        // Only the id column is selected, so position 0 holds the id.
        while (_stmt.step()) {
          val _item: Long
          _item = _stmt.getLong(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No converters need to be supplied from outside; this class binds every value directly.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
