/*
 * Implements DuePaymentDao on Room's connection API. The insert goes through one prepared adapter
 * that aborts on a clashing id, run by performSuspending in a writable transaction. The read is a
 * Flow, newest first, that re-queries whenever due_payments is invalidated by a write.
 */
package com.velrovel.souqpulse.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.velrovel.souqpulse.data.local.entity.DuePaymentEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class DuePaymentDao_Impl(
  __db: RoomDatabase,
) : DuePaymentDao {
  /**
   * The database shared by insert and getAll, used for connections and for watching due_payments.
   */
  private val __db: RoomDatabase

  /**
   * Unlike the customer insert, this adapter uses INSERT OR ABORT. A nonzero id that already
   * exists makes the statement fail with a constraint error, and the existing row stays unchanged.
   */
  private val __insertAdapterOfDuePaymentEntity: EntityInsertAdapter<DuePaymentEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfDuePaymentEntity = object : EntityInsertAdapter<DuePaymentEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `due_payments` (`id`,`customerId`,`amount`,`timestamp`,`cashierName`,`note`,`branchId`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: DuePaymentEntity) {
        // Positions 1 to 7 follow the column list in createQuery. An id of 0 becomes NULL through
        // nullif and gets a new key.
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.customerId)
        // amount is bound as a REAL through bindDouble and read back with getDouble in getAll.
        statement.bindDouble(3, entity.amount)
        statement.bindLong(4, entity.timestamp)
        statement.bindText(5, entity.cashierName)
        statement.bindText(6, entity.note)
        statement.bindLong(7, entity.branchId)
      }
    }
  }

  /**
   * This runs as a writable transaction and returns the rowid of the new row. A clashing id makes
   * the constraint error propagate out of this call.
   */
  public override suspend fun insert(payment: DuePaymentEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfDuePaymentEntity.insertAndReturnId(_connection, payment)
    _result
  }

  public override fun getAll(): Flow<List<DuePaymentEntity>> {
    // Payments are sorted newest first by epoch-millisecond timestamp. Rows with the same
    // timestamp have no fixed order.
    val _sql: String = "SELECT * FROM due_payments ORDER BY timestamp DESC"
    // The query is re-run whenever a write invalidates due_payments. Each run prepares its own
    // statement and closes it.
    return createFlow(__db, false, arrayOf("due_payments")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up once, before the loop. Each lookup throws if the column
        // is missing from the result.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfAmount: Int = getColumnIndexOrThrow(_stmt, "amount")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfCashierName: Int = getColumnIndexOrThrow(_stmt, "cashierName")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfBranchId: Int = getColumnIndexOrThrow(_stmt, "branchId")
        val _result: MutableList<DuePaymentEntity> = mutableListOf()
        // The loop stops when step returns false. An empty table gives an empty list.
        while (_stmt.step()) {
          val _item: DuePaymentEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpCustomerId: Long
          _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          val _tmpAmount: Double
          _tmpAmount = _stmt.getDouble(_columnIndexOfAmount)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpCashierName: String
          _tmpCashierName = _stmt.getText(_columnIndexOfCashierName)
          val _tmpNote: String
          _tmpNote = _stmt.getText(_columnIndexOfNote)
          val _tmpBranchId: Long
          _tmpBranchId = _stmt.getLong(_columnIndexOfBranchId)
          // The arguments follow the order of the DuePaymentEntity constructor.
          _item = DuePaymentEntity(_tmpId,_tmpCustomerId,_tmpAmount,_tmpTimestamp,_tmpCashierName,_tmpNote,_tmpBranchId)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed in finally, so it is released even when reading throws.
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * The list is empty because every field is a Long, Double or String, which bind directly.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
