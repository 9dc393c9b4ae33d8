/*
 * Reads and writes folder rows in the question_bank_folders table through a RoomDatabase, turning
 * each row into a QuestionBankFolderEntity and back. Whole-entity inserts and updates go through
 * two adapters built once in init. Single-column changes and deletes prepare their own UPDATE or
 * DELETE statements. Reads prepare a SELECT, bind its parameters, look up column positions by
 * name, then step through the rows. The observe methods wrap their query in a Flow that runs again
 * when the table changes, while the get methods run once as a suspending read. Folders form a tree
 * through parentFolderId, and each child query treats null as the top level.
 */
package com.example.studyplanner.data.local

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.studyplanner.data.model.QuestionBankFolderEntity

import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:annotation", "ktlint:standard:class-signature", "ktlint:standard:backing-property-naming")
class QuestionBankFolderDao_Impl(
  __db: RoomDatabase,
) : QuestionBankFolderDao {
  /**
   * Shared database handle; every query, adapter call and Flow in this class runs against it.
   */
  private val __db: RoomDatabase

  /**
   * Reused for every insert so the INSERT text and bind logic are set up once rather than per
   * call.
   */
  private val __insertAdapterOfQuestionBankFolderEntity: EntityInsertAdapter<QuestionBankFolderEntity>

  /**
   * Reused for every full-row update; it binds all five columns plus the key.
   */
  private val __updateAdapterOfQuestionBankFolderEntity: EntityDeleteOrUpdateAdapter<QuestionBankFolderEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfQuestionBankFolderEntity = object : EntityInsertAdapter<QuestionBankFolderEntity>() {
      // nullif turns an id of 0 into NULL, so a new folder built with id 0 gets a key chosen by
      // the database, while any other id is inserted as given; OR ABORT makes a constraint clash
      // fail the statement instead of replacing the row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `question_bank_folders` (`id`,`parentFolderId`,`name`,`sortOrder`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?)"

      // Parameters are bound in the column order of the INSERT; the nullable parentFolderId and
      // sortOrder become SQL NULL rather than a number.
      protected override fun bind(statement: SQLiteStatement, entity: QuestionBankFolderEntity) {
        statement.bindLong(1, entity.id)
        val _tmpParentFolderId: Long? = entity.parentFolderId
        if (_tmpParentFolderId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpParentFolderId)
        }
        statement.bindText(3, entity.name)
        val _tmpSortOrder: Int? = entity.sortOrder
        if (_tmpSortOrder == null) {
          statement.bindNull(4)
        } else {
          // SQLite integers are bound as Long, so the Int sort order is widened first.
          statement.bindLong(4, _tmpSortOrder.toLong())
        }
        statement.bindLong(5, entity.createdAt)
      }
    }
    this.__updateAdapterOfQuestionBankFolderEntity = object : EntityDeleteOrUpdateAdapter<QuestionBankFolderEntity>() {
      // Writes every column of the row whose id matches parameter 6; because parameters 1 and 6
      // both come from entity.id, the key itself never changes, and an entity whose id matches no
      // row updates nothing.
      protected override fun createQuery(): String = "UPDATE OR ABORT `question_bank_folders` SET `id` = ?,`parentFolderId` = ?,`name` = ?,`sortOrder` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: QuestionBankFolderEntity) {
        statement.bindLong(1, entity.id)
        val _tmpParentFolderId: Long? = entity.parentFolderId
        if (_tmpParentFolderId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpParentFolderId)
        }
        statement.bindText(3, entity.name)
        val _tmpSortOrder: Int? = entity.sortOrder
        if (_tmpSortOrder == null) {
          statement.bindNull(4)
        } else {
          statement.bindLong(4, _tmpSortOrder.toLong())
        }
        statement.bindLong(5, entity.createdAt)
        // WHERE key; it must stay equal to parameter 1 or the row would be re-keyed.
        statement.bindLong(6, entity.id)
      }
    }
  }

  /**
   * Runs as a write inside a transaction and returns the row id that the insert produced, which is
   * the new key when the entity's id was 0.
   */
  public override suspend fun insert(folder: QuestionBankFolderEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfQuestionBankFolderEntity.insertAndReturnId(_connection, folder)
  }

  /**
   * Applies the full-row update inside a write transaction; no count of changed rows is returned.
   */
  public override suspend fun update(folder: QuestionBankFolderEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfQuestionBankFolderEntity.handle(_connection, folder)
  }

  /**
   * The folder id is bound to both placeholders because `parentFolderId = NULL` is never true in
   * SQL, so the first clause is what matches top-level folders when null is passed. Folders with a
   * sortOrder come first in ascending order, then unsorted ones, then name case-insensitively,
   * then createdAt. Example: c(1), b(2), A(null, older), a(null, newer) come back in exactly that
   * order, since A and a tie under NOCASE and creation time decides.
   */
  public override fun observeChildren(parentFolderId: Long?): Flow<List<QuestionBankFolderEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM question_bank_folders
        |        WHERE (? IS NULL AND parentFolderId IS NULL)
        |            OR parentFolderId = ?
        |        ORDER BY
        |            CASE WHEN sortOrder IS NULL THEN 1 ELSE 0 END,
        |            sortOrder ASC,
        |            name COLLATE NOCASE ASC,
        |            createdAt ASC
        |        
        """.trimMargin()
    // The Flow runs the block again whenever Room reports question_bank_folders as changed, so
    // every write in this class pushes a fresh list to collectors.
    return createFlow(__db, false, arrayOf("question_bank_folders")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      val _result: MutableList<QuestionBankFolderEntity> = mutableListOf()
      try {
        if (parentFolderId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, parentFolderId)
        }
        // Second placeholder, the `parentFolderId = ?` branch; it gets the same value as the
        // first.
        _argIndex = 2
        if (parentFolderId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, parentFolderId)
        }
        // Positions are looked up once before the loop; a missing column throws here instead of
        // returning wrong fields.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfParentFolderId: Int = getColumnIndexOrThrow(_stmt, "parentFolderId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        while (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpParentFolderId: Long?
          if (_stmt.isNull(_columnIndexOfParentFolderId)) {
            _tmpParentFolderId = null
          } else {
            _tmpParentFolderId = _stmt.getLong(_columnIndexOfParentFolderId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSortOrder: Int?
          if (_stmt.isNull(_columnIndexOfSortOrder)) {
            _tmpSortOrder = null
          } else {
            // SQLite returns integers as Long, and toInt keeps only the low 32 bits, which is
            // exact for any value that was stored from an Int.
            _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _item: QuestionBankFolderEntity =
            QuestionBankFolderEntity(_tmpId,_tmpParentFolderId,_tmpName,_tmpSortOrder,_tmpCreatedAt)
          _result.add(_item)
        }
      } finally {
        // Closing in finally releases the statement even when binding or row mapping throws.
        _stmt.close()
      }
      _result
    }
  }

  /**
   * Lists every folder whatever its parent, by name case-insensitively and then by createdAt;
   * sortOrder plays no part here, unlike the child queries.
   */
  public override fun observeAll(): Flow<List<QuestionBankFolderEntity>> {
    val _sql: String = """
        |
        |        SELECT * FROM question_bank_folders
        |        ORDER BY name COLLATE NOCASE ASC, createdAt ASC
        |        
        """.trimMargin()
    return createFlow(__db, false, arrayOf("question_bank_folders")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfParentFolderId: Int = getColumnIndexOrThrow(_stmt, "parentFolderId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<QuestionBankFolderEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpParentFolderId: Long?
          if (_stmt.isNull(_columnIndexOfParentFolderId)) {
            _tmpParentFolderId = null
          } else {
            _tmpParentFolderId = _stmt.getLong(_columnIndexOfParentFolderId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSortOrder: Int?
          if (_stmt.isNull(_columnIndexOfSortOrder)) {
            _tmpSortOrder = null
          } else {
            _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _item: QuestionBankFolderEntity =
            QuestionBankFolderEntity(_tmpId,_tmpParentFolderId,_tmpName,_tmpSortOrder,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read outside a transaction; LIMIT 1 stops after the first match on the key.
   */
  public override suspend fun getById(folderId: Long): QuestionBankFolderEntity? {
    val _sql: String = "SELECT * FROM question_bank_folders WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, folderId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfParentFolderId: Int = getColumnIndexOrThrow(_stmt, "parentFolderId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: QuestionBankFolderEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpParentFolderId: Long?
          if (_stmt.isNull(_columnIndexOfParentFolderId)) {
            _tmpParentFolderId = null
          } else {
            _tmpParentFolderId = _stmt.getLong(_columnIndexOfParentFolderId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSortOrder: Int?
          if (_stmt.isNull(_columnIndexOfSortOrder)) {
            _tmpSortOrder = null
          } else {
            _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = QuestionBankFolderEntity(_tmpId,_tmpParentFolderId,_tmpName,_tmpSortOrder,_tmpCreatedAt)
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
   * Same filter and ordering as observeChildren, but it runs once and returns a snapshot list that
   * does not update.
   */
  public override suspend fun getChildren(parentFolderId: Long?): List<QuestionBankFolderEntity> {
    val _sql: String = """
        |
        |        SELECT * FROM question_bank_folders
        |        WHERE (? IS NULL AND parentFolderId IS NULL)
        |            OR parentFolderId = ?
        |        ORDER BY
        |            CASE WHEN sortOrder IS NULL THEN 1 ELSE 0 END,
        |            sortOrder ASC,
        |            name COLLATE NOCASE ASC,
        |            createdAt ASC
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        if (parentFolderId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, parentFolderId)
        }
        _argIndex = 2
        if (parentFolderId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, parentFolderId)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfParentFolderId: Int = getColumnIndexOrThrow(_stmt, "parentFolderId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<QuestionBankFolderEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpParentFolderId: Long?
          if (_stmt.isNull(_columnIndexOfParentFolderId)) {
            _tmpParentFolderId = null
          } else {
            _tmpParentFolderId = _stmt.getLong(_columnIndexOfParentFolderId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSortOrder: Int?
          if (_stmt.isNull(_columnIndexOfSortOrder)) {
            _tmpSortOrder = null
          } else {
            _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _item: QuestionBankFolderEntity =
            QuestionBankFolderEntity(_tmpId,_tmpParentFolderId,_tmpName,_tmpSortOrder,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * There is no ORDER BY, so callers must not rely on the order of the returned list.
   */
  public override suspend fun getAll(): List<QuestionBankFolderEntity> {
    val _sql: String = "SELECT * FROM question_bank_folders"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfParentFolderId: Int = getColumnIndexOrThrow(_stmt, "parentFolderId")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSortOrder: Int = getColumnIndexOrThrow(_stmt, "sortOrder")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<QuestionBankFolderEntity> = mutableListOf()
        while (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpParentFolderId: Long?
          if (_stmt.isNull(_columnIndexOfParentFolderId)) {
            _tmpParentFolderId = null
          } else {
            _tmpParentFolderId = _stmt.getLong(_columnIndexOfParentFolderId)
          }
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSortOrder: Int?
          if (_stmt.isNull(_columnIndexOfSortOrder)) {
            _tmpSortOrder = null
          } else {
            _tmpSortOrder = _stmt.getLong(_columnIndexOfSortOrder).toInt()
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _item: QuestionBankFolderEntity =
            QuestionBankFolderEntity(_tmpId,_tmpParentFolderId,_tmpName,_tmpSortOrder,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts folders in the same parent whose name equals the given one with `=`, unlike the NOCASE
   * ordering elsewhere. A null excludeId counts every match; otherwise that folder is skipped. For
   * example, renaming folder 7 to its current name in the same parent gives 0 instead of 1.
   */
  public override suspend fun countByNameInParent(
    parentFolderId: Long?,
    name: String,
    excludeId: Long?,
  ): Int {
    val _sql: String = """
        |
        |        SELECT COUNT(*) FROM question_bank_folders
        |        WHERE name = ?
        |            AND ((? IS NULL AND parentFolderId IS NULL) OR parentFolderId = ?)
        |            AND (? IS NULL OR id != ?)
        |        
        """.trimMargin()
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Five placeholders in SQL order: the name, the parent twice for the null-aware match,
        // then excludeId twice for the optional exclusion.
        _stmt.bindText(_argIndex, name)
        _argIndex = 2
        if (parentFolderId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, parentFolderId)
        }
        _argIndex = 3
        if (parentFolderId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, parentFolderId)
        }
        _argIndex = 4
        if (excludeId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, excludeId)
        }
        _argIndex = 5
        if (excludeId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, excludeId)
        }
        val _result: Int
        // COUNT(*) yields one row even when nothing matches, so the 0 fallback covers only a
        // statement that returns no row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets or clears one folder's sortOrder in a write transaction; null sends it behind the sorted
   * folders in the child queries, and an unknown id changes nothing.
   */
  public override suspend fun updateSortOrder(folderId: Long, sortOrder: Int?) {
    val _sql: String = "UPDATE question_bank_folders SET sortOrder = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        if (sortOrder == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, sortOrder.toLong())
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, folderId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes parent and sortOrder in one statement, so a folder never sits in its new parent with
   * its old position; a null parent makes it top-level.
   */
  public override suspend fun moveToFolder(
    folderId: Long,
    parentFolderId: Long?,
    sortOrder: Int?,
  ) {
    val _sql: String = "UPDATE question_bank_folders SET parentFolderId = ?, sortOrder = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        if (parentFolderId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, parentFolderId)
        }
        _argIndex = 2
        if (sortOrder == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindLong(_argIndex, sortOrder.toLong())
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, folderId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes only the row with that key; an unknown id deletes nothing and raises no error.
   */
  public override suspend fun deleteById(folderId: Long) {
    val _sql: String = "DELETE FROM question_bank_folders WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, folderId)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * getRequiredConverters returns an empty list because every column here maps directly to a Long,
   * Int or String.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
