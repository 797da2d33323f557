/*
 * Implements the branch stock DAO on Room's connection API. Two prepared insert adapters differ
 * only in their conflict clause. Every write runs through performSuspending on a writable
 * connection inside a transaction. The read query is wrapped in a Flow that re-queries whenever
 * branch_stock is invalidated by a write.
 */
package com.velrovel.souqpulse.data.local.dao

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.velrovel.souqpulse.data.local.entity.BranchStockEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST")
public class BranchStockDao_Impl(
  __db: RoomDatabase,
) : BranchStockDao {
  private val __db: RoomDatabase

  /**
   * Backs insertIfMissing. A conflicting row is skipped and keeps its existing qty.
   */
  private val __insertAdapterOfBranchStockEntity: EntityInsertAdapter<BranchStockEntity>
  /**
   * Backs the list insert. On a conflict, the existing row is removed and the new values are
   * written in its place.
   */
  private val __insertAdapterOfBranchStockEntity_1: EntityInsertAdapter<BranchStockEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfBranchStockEntity = object : EntityInsertAdapter<BranchStockEntity>() {
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `branch_stock` (`productId`,`branchId`,`qty`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BranchStockEntity) {
        statement.bindLong(1, entity.productId)
        statement.bindLong(2, entity.branchId)
        // The Int qty is widened to Long for binding, and getAll narrows it back with toInt.
        statement.bindLong(3, entity.qty.toLong())
      }
    }
    this.__insertAdapterOfBranchStockEntity_1 = object : EntityInsertAdapter<BranchStockEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `branch_stock` (`productId`,`branchId`,`qty`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: BranchStockEntity) {
        statement.bindLong(1, entity.productId)
        statement.bindLong(2, entity.branchId)
        statement.bindLong(3, entity.qty.toLong())
      }
    }
  }

  public override suspend fun insertIfMissing(row: BranchStockEntity) {
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfBranchStockEntity.insert(_connection, row)
    }
  }

  public override suspend fun insert(rows: List<BranchStockEntity>) {
    // The whole list goes in within one transaction, so either every row is written or none is.
    performSuspending(__db, false, true) { _connection ->
      __insertAdapterOfBranchStockEntity_1.insert(_connection, rows)
    }
  }

  public override fun getAll(): Flow<List<BranchStockEntity>> {
    val _sql: String = "SELECT * FROM branch_stock WHERE qty > 0"
    // Passing "branch_stock" as the observed table makes any write through these methods re-emit
    // the filtered list.
    return createFlow(__db, false, arrayOf("branch_stock"), { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up once per query run, not once per row. A missing column
        // throws here.
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfBranchId: Int = getColumnIndexOrThrow(_stmt, "branchId")
        val _columnIndexOfQty: Int = getColumnIndexOrThrow(_stmt, "qty")
        val _result: MutableList<BranchStockEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BranchStockEntity
          val _tmpProductId: Long
          _tmpProductId = _stmt.getLong(_columnIndexOfProductId)
          val _tmpBranchId: Long
          _tmpBranchId = _stmt.getLong(_columnIndexOfBranchId)
          val _tmpQty: Int
          _tmpQty = _stmt.getLong(_columnIndexOfQty).toInt()
          _item = BranchStockEntity(productId = _tmpProductId,branchId = _tmpBranchId,qty = _tmpQty)
          _result.add(_item)
        }
        // An empty table yields an empty list, never null.
        _result
      } finally {
        // Closing in finally releases the statement even when step or a read throws.
        _stmt.close()
      }
    })
  }

  public override suspend fun change(
    productId: Long,
    branchId: Long,
    delta: Int,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE branch_stock SET qty = MAX(0, qty + ?) WHERE productId = ? AND branchId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Bind positions follow the placeholders in the SQL text, so delta in the SET clause comes
      // before the two WHERE keys.
      _stmt.bindLong(_argIndex, delta.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, productId)
      _argIndex = 3
      _stmt.bindLong(_argIndex, branchId)
      // A single step runs the UPDATE. No row count is returned, so a missing product and branch
      // pair goes unnoticed.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public override suspend fun deleteForProduct(productId: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM branch_stock WHERE productId = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, productId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Clears every branch's stock in one statement, separately from the wipe routine.
   */
  public override suspend fun deleteAll(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM branch_stock"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * The entity has only numeric columns, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
