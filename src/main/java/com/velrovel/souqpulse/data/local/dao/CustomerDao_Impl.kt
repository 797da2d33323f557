/*
 * Implements CustomerDao on Room's connection API. Inserts go through one prepared adapter that
 * replaces a row with the same id. Reads build CustomerEntity objects column by column, and the
 * name-sorted list is a Flow that re-queries whenever customers is invalidated by a write. Every
 * update is a single statement bound by hand and run by performSuspending in a writable
 * transaction.
 */
package com.velrovel.souqpulse.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.velrovel.souqpulse.data.local.entity.CustomerEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CustomerDao_Impl(
  __db: RoomDatabase,
) : CustomerDao {
  /**
   * The database that every method here runs through. performSuspending and createFlow get their
   * connections from it, and createFlow also uses it to learn when the customers table changes.
   */
  private val __db: RoomDatabase

  /**
   * Backs insertCustomer. On a conflict, the existing row is removed and the new values are
   * written in its place.
   */
  private val __insertAdapterOfCustomerEntity: EntityInsertAdapter<CustomerEntity>
  init {
    this.__db = __db
    // Built once here and reused by every insertCustomer call. createQuery supplies the SQL and
    // bind fills its six placeholders from one entity.
    this.__insertAdapterOfCustomerEntity = object : EntityInsertAdapter<CustomerEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `customers` (`id`,`name`,`phone`,`pointsBalance`,`dueDate`,`lastRemindedDate`) VALUES (nullif(?, 0),?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CustomerEntity) {
        // Bind positions 1 to 6 follow the column list in createQuery. An id of 5 targets row 5,
        // and REPLACE overwrites it if it already exists.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.phone)
        // SQLite integers bind as Long, so the Int balance is widened here and narrowed back with
        // toInt in _readCustomers.
        statement.bindLong(4, entity.pointsBalance.toLong())
        statement.bindText(5, entity.dueDate)
        statement.bindText(6, entity.lastRemindedDate)
      }
    }
  }

  /**
   * The arguments false and true make this a writable call inside a transaction. The
   * searchCustomers and getCustomerById reads pass true and false instead.
   */
  public override suspend fun insertCustomer(customer: CustomerEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCustomerEntity.insertAndReturnId(_connection, customer)
    // This is the rowid of the written row. For id 0 it is the key SQLite chose; otherwise it is
    // the id that was passed in.
    _result
  }

  public override fun getAllCustomers(): Flow<List<CustomerEntity>> {
    // ORDER BY uses SQLite's default binary collation, so upper case sorts before lower case:
    // "Zed" comes before "adam".
    val _sql: String = "SELECT * FROM customers ORDER BY name ASC"
    // On each run after an invalidation, the block prepares a new statement, reads every row and
    // closes the statement.
    return createFlow(__db, false, arrayOf("customers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _readCustomers(_stmt)
      } finally {
        // The statement is closed in finally, so it is released even when a column lookup or a row
        // read throws.
        _stmt.close()
      }
    }
  }

  public override suspend fun searchCustomers(query: String): List<CustomerEntity> {
    // Each side wraps the term in % so it matches anywhere in the phone or name. An empty query
    // gives the pattern %% and matches every row. There is no ORDER BY, so the order of results is
    // not fixed.
    val _sql: String = "SELECT * FROM customers WHERE phone LIKE '%' || ? || '%' OR name LIKE '%' || ? || '%'"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The two placeholders are separate parameters, so the same text is bound to both:
        // position 1 for phone and position 2 for name.
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _readCustomers(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns null when no row has this id.
   */
  public override suspend fun getCustomerById(id: Long): CustomerEntity? {
    val _sql: String = "SELECT * FROM customers WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // LIMIT 1 leaves at most one row, and firstOrNull turns an empty result into null.
        _readCustomers(_stmt).firstOrNull()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * If no row has customerId, the update changes nothing and raises no error.
   */
  public override suspend fun updatePoints(customerId: Long, newPoints: Int): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE customers SET pointsBalance = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, newPoints.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, customerId)
      // step runs the UPDATE once. Its Boolean result is ignored because an UPDATE returns no
      // rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Name and phone are set in one statement, so the two columns change together.
   */
  public override suspend fun updateNamePhone(
    customerId: Long,
    name: String,
    phone: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE customers SET name = ?, phone = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, name)
      _argIndex = 2
      _stmt.bindText(_argIndex, phone)
      _argIndex = 3
      _stmt.bindLong(_argIndex, customerId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The date text is stored exactly as given; nothing here checks its format.
   */
  public override suspend fun updateDueDate(customerId: Long, date: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE customers SET dueDate = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, date)
      _argIndex = 2
      _stmt.bindLong(_argIndex, customerId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Like updateDueDate, this writes the given text into one column for one id and does nothing
   * when the id is absent.
   */
  public override suspend fun updateLastReminded(customerId: Long, date: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE customers SET lastRemindedDate = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, date)
      _argIndex = 2
      _stmt.bindLong(_argIndex, customerId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Steps through every row of a SELECT * on customers and builds one entity per row. Column
   * positions are looked up once, by name.
   */
  private fun _readCustomers(_stmt: SQLiteStatement): MutableList<CustomerEntity> {
    // This throws if a column is missing, so any statement passed in must return all six columns.
    // All three callers use SELECT *.
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
    val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
    val _columnIndexOfPointsBalance: Int = getColumnIndexOrThrow(_stmt, "pointsBalance")
    val _columnIndexOfDueDate: Int = getColumnIndexOrThrow(_stmt, "dueDate")
    val _columnIndexOfLastRemindedDate: Int = getColumnIndexOrThrow(_stmt, "lastRemindedDate")
    val _result: MutableList<CustomerEntity> = mutableListOf()
    // step returns false once the rows run out. A query with no matches gives an empty list.
    while (_stmt.step()) {
      val _tmpId: Long
      _tmpId = _stmt.getLong(_columnIndexOfId)
      val _tmpName: String
      _tmpName = _stmt.getText(_columnIndexOfName)
      val _tmpPhone: String
      _tmpPhone = _stmt.getText(_columnIndexOfPhone)
      val _tmpPointsBalance: Int
      _tmpPointsBalance = _stmt.getLong(_columnIndexOfPointsBalance).toInt()
      val _tmpDueDate: String
      _tmpDueDate = _stmt.getText(_columnIndexOfDueDate)
      val _tmpLastRemindedDate: String
      _tmpLastRemindedDate = _stmt.getText(_columnIndexOfLastRemindedDate)
      // The arguments follow the order of the CustomerEntity constructor.
      _result.add(CustomerEntity(_tmpId,_tmpName,_tmpPhone,_tmpPointsBalance,_tmpDueDate,_tmpLastRemindedDate))
    }
    return _result
  }

  public companion object {
    /**
     * The list is empty because every field is a Long, Int or String, which bind directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
