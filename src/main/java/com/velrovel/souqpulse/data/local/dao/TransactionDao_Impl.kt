/*
 * Stores and reads point-of-sale transactions in the `transactions` table through Room. Every
 * write runs in `performSuspending` on a writable connection inside a transaction, and every
 * update or delete returns SQLite's changed-row count. Payout and return rows are picked out by
 * the text in `paymentMethod`. Reading the full list is a `Flow` that runs the main query twice,
 * with a batched fetch of cart items between the passes. That fetch in turn runs a batched fetch
 * of products, so each level issues one `IN` query per batch of keys instead of one query per row.
 */
package com.velrovel.souqpulse.data.local.dao

import androidx.collection.LongSparseArray
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.room.util.recursiveFetchLongSparseArray
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import com.velrovel.souqpulse.data.local.entity.CartItemEntity
import com.velrovel.souqpulse.data.local.entity.CartItemWithProduct
import com.velrovel.souqpulse.data.local.entity.ProductEntity
import com.velrovel.souqpulse.data.local.entity.TransactionEntity
import com.velrovel.souqpulse.data.local.entity.TransactionWithItems
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Holds only the database and the insert adapter, both set once in `init`. Each query prepares its
 * own statement inside the connection lambda and closes it in `finally`, so no statement is shared
 * between calls.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class TransactionDao_Impl(
  __db: RoomDatabase,
) : TransactionDao {
  private val __db: RoomDatabase

  /**
   * Built once in `init` and reused by `insertTransaction`. Its SQL and bind order must stay
   * aligned column for column.
   */
  private val __insertAdapterOfTransactionEntity: EntityInsertAdapter<TransactionEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfTransactionEntity = object : EntityInsertAdapter<TransactionEntity>() {
      // `nullif(?, 0)` turns an id of 0 into NULL, so SQLite assigns a fresh rowid; any other id
      // is inserted as given. `OR ABORT` makes a primary-key clash fail the statement with an
      // exception instead of replacing the row.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `transactions` (`id`,`timestamp`,`subtotal`,`vatAmount`,`totalAmount`,`paymentMethod`,`customerId`,`pointsRedeemed`,`pointsEarned`,`discountAmount`,`tenderedAmount`,`changeDue`,`cashierName`,`branchId`,`returnOfId`,`remoteRef`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter indexes 1 to 16 follow the column list in the INSERT text, so adding or
      // reordering a column means changing both places together.
      protected override fun bind(statement: SQLiteStatement, entity: TransactionEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.timestamp)
        statement.bindDouble(3, entity.subtotal)
        statement.bindDouble(4, entity.vatAmount)
        statement.bindDouble(5, entity.totalAmount)
        statement.bindText(6, entity.paymentMethod)
        // `customerId` is the only nullable field here. A null is written as SQL NULL, and every
        // other column is always bound with a value.
        val _tmpCustomerId: Long? = entity.customerId
        if (_tmpCustomerId == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpCustomerId)
        }
        // The Int point counts are widened to Long because SQLite integers are bound as 64-bit
        // values; reads narrow them back with `toInt()`.
        statement.bindLong(8, entity.pointsRedeemed.toLong())
        statement.bindLong(9, entity.pointsEarned.toLong())
        statement.bindDouble(10, entity.discountAmount)
        statement.bindDouble(11, entity.tenderedAmount)
        statement.bindDouble(12, entity.changeDue)
        statement.bindText(13, entity.cashierName)
        statement.bindLong(14, entity.branchId)
        statement.bindLong(15, entity.returnOfId)
        statement.bindText(16, entity.remoteRef)
      }
    }
  }

  /**
   * Returns the rowid of the inserted row, which is the generated id when `transaction.id` was 0.
   * A conflict throws rather than returning a value.
   */
  public override suspend fun insertTransaction(transaction: TransactionEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfTransactionEntity.insertAndReturnId(_connection, transaction)
    _result
  }

  public override suspend fun countByRemoteRef(ref: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM transactions WHERE remoteRef = ?"
    // A read-only call outside a transaction, because it only counts rows.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ref)
        val _result: Int
        // `COUNT(*)` always yields exactly one row, even when nothing matches. The `else` branch
        // only guards against a statement that returns no row, and it reports 0 in that case.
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

  public override fun getAllTransactionsWithItems(): Flow<List<TransactionWithItems>> {
    val _sql: String = "SELECT * FROM transactions ORDER BY timestamp DESC"
    // The flow re-runs the whole query whenever `products`, `cart_items` or `transactions`
    // changes. The first two are listed because the nested item and product fetches read them.
    return createFlow(__db, true, arrayOf("products", "cart_items", "transactions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // `getColumnIndexOrThrow` fails immediately if the table lacks a column the entity needs,
        // instead of reading the wrong index.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSubtotal: Int = getColumnIndexOrThrow(_stmt, "subtotal")
        val _columnIndexOfVatAmount: Int = getColumnIndexOrThrow(_stmt, "vatAmount")
        val _columnIndexOfTotalAmount: Int = getColumnIndexOrThrow(_stmt, "totalAmount")
        val _columnIndexOfPaymentMethod: Int = getColumnIndexOrThrow(_stmt, "paymentMethod")
        val _columnIndexOfCustomerId: Int = getColumnIndexOrThrow(_stmt, "customerId")
        val _columnIndexOfPointsRedeemed: Int = getColumnIndexOrThrow(_stmt, "pointsRedeemed")
        val _columnIndexOfPointsEarned: Int = getColumnIndexOrThrow(_stmt, "pointsEarned")
        val _columnIndexOfDiscountAmount: Int = getColumnIndexOrThrow(_stmt, "discountAmount")
        val _columnIndexOfTenderedAmount: Int = getColumnIndexOrThrow(_stmt, "tenderedAmount")
        val _columnIndexOfChangeDue: Int = getColumnIndexOrThrow(_stmt, "changeDue")
        val _columnIndexOfCashierName: Int = getColumnIndexOrThrow(_stmt, "cashierName")
        val _columnIndexOfBranchId: Int = getColumnIndexOrThrow(_stmt, "branchId")
        val _columnIndexOfReturnOfId: Int = getColumnIndexOrThrow(_stmt, "returnOfId")
        val _columnIndexOfRemoteRef: Int = getColumnIndexOrThrow(_stmt, "remoteRef")
        // Maps each transaction id to the list its cart items will be added to. The nested fetch
        // fills these lists in place.
        val _collectionItems: LongSparseArray<MutableList<CartItemWithProduct>> = LongSparseArray<MutableList<CartItemWithProduct>>()
        // The first pass only collects ids, so the child query knows every key before any
        // `TransactionWithItems` is built.
        while (_stmt.step()) {
          val _tmpKey: Long = _stmt.getLong(_columnIndexOfId)
          // If an id appears twice, the first list is kept, so both rows end up sharing one list.
          if (!_collectionItems.containsKey(_tmpKey)) {
            _collectionItems.put(_tmpKey, mutableListOf<CartItemWithProduct>())
          }
        }
        // `reset` rewinds the same statement so the second loop steps over the rows again. Without
        // it, the second pass would see no rows and the result would be empty.
        _stmt.reset()
        // Fills every list in `_collectionItems`; ids with no cart items keep their empty list.
        __fetchRelationshipcartItemsAscomVelrovelSouqpulseDataLocalEntityCartItemWithProduct(_connection, _collectionItems)
        val _result: MutableList<TransactionWithItems> = mutableListOf<TransactionWithItems>()
        // The second pass builds the entities in query order, which is newest `timestamp` first.
        while (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTimestamp: Long
          _tmpTimestamp = _stmt.getLong(_columnIndexOfTimestamp)
          val _tmpSubtotal: Double
          _tmpSubtotal = _stmt.getDouble(_columnIndexOfSubtotal)
          val _tmpVatAmount: Double
          _tmpVatAmount = _stmt.getDouble(_columnIndexOfVatAmount)
          val _tmpTotalAmount: Double
          _tmpTotalAmount = _stmt.getDouble(_columnIndexOfTotalAmount)
          val _tmpPaymentMethod: String
          _tmpPaymentMethod = _stmt.getText(_columnIndexOfPaymentMethod)
          val _tmpCustomerId: Long?
          if (_stmt.isNull(_columnIndexOfCustomerId)) {
            _tmpCustomerId = null
          } else {
            _tmpCustomerId = _stmt.getLong(_columnIndexOfCustomerId)
          }
          val _tmpPointsRedeemed: Int
          _tmpPointsRedeemed = _stmt.getLong(_columnIndexOfPointsRedeemed).toInt()
          val _tmpPointsEarned: Int
          _tmpPointsEarned = _stmt.getLong(_columnIndexOfPointsEarned).toInt()
          val _tmpDiscountAmount: Double
          _tmpDiscountAmount = _stmt.getDouble(_columnIndexOfDiscountAmount)
          val _tmpTenderedAmount: Double
          _tmpTenderedAmount = _stmt.getDouble(_columnIndexOfTenderedAmount)
          val _tmpChangeDue: Double
          _tmpChangeDue = _stmt.getDouble(_columnIndexOfChangeDue)
          val _tmpCashierName: String
          _tmpCashierName = _stmt.getText(_columnIndexOfCashierName)
          val _tmpBranchId: Long
          _tmpBranchId = _stmt.getLong(_columnIndexOfBranchId)
          val _tmpReturnOfId: Long
          _tmpReturnOfId = _stmt.getLong(_columnIndexOfReturnOfId)
          val _tmpRemoteRef: String
          _tmpRemoteRef = _stmt.getText(_columnIndexOfRemoteRef)
          val _tmpTransaction: TransactionEntity
          _tmpTransaction = TransactionEntity(_tmpId,_tmpTimestamp,_tmpSubtotal,_tmpVatAmount,_tmpTotalAmount,_tmpPaymentMethod,_tmpCustomerId,_tmpPointsRedeemed,_tmpPointsEarned,_tmpDiscountAmount,_tmpTenderedAmount,_tmpChangeDue,_tmpCashierName,_tmpBranchId,_tmpReturnOfId,_tmpRemoteRef)
          val _tmpKey_1: Long
          _tmpKey_1 = _stmt.getLong(_columnIndexOfId)
          // Every id was put into the map during the first pass, so this lookup always finds a
          // list. A transaction with no cart items gets an empty list, not null.
          val _tmpItemsCollection: MutableList<CartItemWithProduct> = checkNotNull(_collectionItems.get(_tmpKey_1))
          val _item: TransactionWithItems
          _item = TransactionWithItems(_tmpTransaction,_tmpItemsCollection)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Rewrites every row whose `paymentMethod` equals `method` exactly. It sets both `subtotal` and
   * `totalAmount` to minus `amount` and switches the method to `newMethod`, then returns how many
   * rows changed (0 if none matched).
   */
  public override suspend fun changePayout(
    method: String,
    amount: Double,
    newMethod: String,
  ): Int {
    // The SQL negates the bound value, so callers pass a positive amount. For example, `amount`
    // 25.0 is stored as -25.0 in both columns.
    val _sql: String = "UPDATE transactions SET subtotal = -?, totalAmount = -?, paymentMethod = ? WHERE paymentMethod = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The same amount is bound twice because the SQL has two separate placeholders for it.
        _stmt.bindDouble(_argIndex, amount)
        _argIndex = 2
        _stmt.bindDouble(_argIndex, amount)
        _argIndex = 3
        _stmt.bindText(_argIndex, newMethod)
        _argIndex = 4
        _stmt.bindText(_argIndex, method)
        _stmt.step()
        // Reads SQLite's `changes()` count for the UPDATE that just ran on this connection, so it
        // must be called before any other statement runs.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every row whose method equals `method` exactly, whatever kind of row it is, and
   * returns the number removed.
   */
  public override suspend fun deletePayout(method: String): Int {
    val _sql: String = "DELETE FROM transactions WHERE paymentMethod = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, method)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Targets payout rows using one of two keys. When `ref` is empty the row is matched by `id`;
   * otherwise `id` is ignored and all payout rows with that `remoteRef` are changed. For example,
   * ref "" with id 42 changes only row 42, while ref "R1" changes every payout row whose
   * `remoteRef` is "R1".
   */
  public override suspend fun changePayoutAt(
    id: Long,
    ref: String,
    amount: Double,
    method: String,
  ): Int {
    // SQLite's `LIKE` is case-insensitive for ASCII by default, so `paymentMethod` values starting
    // with "payout" in any letter case also match.
    val _sql: String = "UPDATE transactions SET subtotal = -?, totalAmount = -?, paymentMethod = ? WHERE paymentMethod LIKE 'PAYOUT%' AND ((? = '' AND id = ?) OR (? <> '' AND remoteRef = ?))"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindDouble(_argIndex, amount)
        _argIndex = 2
        _stmt.bindDouble(_argIndex, amount)
        _argIndex = 3
        _stmt.bindText(_argIndex, method)
        _argIndex = 4
        // `ref` fills placeholders 4, 6 and 7, and `id` fills 5. These positions must follow the
        // order of `?` in the WHERE clause.
        _stmt.bindText(_argIndex, ref)
        _argIndex = 5
        _stmt.bindLong(_argIndex, id)
        _argIndex = 6
        _stmt.bindText(_argIndex, ref)
        _argIndex = 7
        _stmt.bindText(_argIndex, ref)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes the method only when the current value is CASH, CARD or WALLET (exact, case-sensitive)
   * or starts with "SPLIT:". Any other row, or an unknown id, leaves the table unchanged and
   * returns 0.
   */
  public override suspend fun changeSaleMethod(id: Long, method: String): Int {
    val _sql: String = "UPDATE transactions SET paymentMethod = ? WHERE id = ? AND (paymentMethod IN ('CASH','CARD','WALLET') OR paymentMethod LIKE 'SPLIT:%')"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, method)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only rows whose method starts with "RETURN" can be changed. Passing the id of a sale or a
   * payout returns 0 and changes nothing.
   */
  public override suspend fun changeReturnMethod(id: Long, method: String): Int {
    val _sql: String = "UPDATE transactions SET paymentMethod = ? WHERE id = ? AND paymentMethod LIKE 'RETURN%'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, method)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same row selection as `changePayoutAt`: an empty `ref` deletes by `id`, and a
   * non-empty `ref` deletes every payout row with that `remoteRef`. It returns the number of rows
   * deleted.
   */
  public override suspend fun deletePayoutAt(id: Long, ref: String): Int {
    val _sql: String = "DELETE FROM transactions WHERE paymentMethod LIKE 'PAYOUT%' AND ((? = '' AND id = ?) OR (? <> '' AND remoteRef = ?))"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, ref)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _argIndex = 3
        _stmt.bindText(_argIndex, ref)
        _argIndex = 4
        _stmt.bindText(_argIndex, ref)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Fills the values of `_map` in place: each key is a product id that starts as null and is
   * replaced by its `ProductEntity`. Ids with no product row stay null.
   */
  private
      fun __fetchRelationshipproductsAscomVelrovelSouqpulseDataLocalEntityProductEntity(_connection:
      SQLiteConnection, _map: LongSparseArray<ProductEntity?>) {
    if (_map.isEmpty()) {
      return
    }
    // Keeps each `IN` list within 999 bound parameters, the usual SQLite limit. Larger maps are
    // split into chunks that recurse into this method, so 2,500 keys run as batches of 999, 999
    // and 502. The `false` flag marks the values as single objects, not lists.
    if (_map.size() > 999) {
      recursiveFetchLongSparseArray(_map, false) { _tmpMap ->
        __fetchRelationshipproductsAscomVelrovelSouqpulseDataLocalEntityProductEntity(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`barcode`,`name`,`price`,`category`,`stockQuantity`,`costPrice`,`imageUrl`,`nameEn`,`nameAr`,`vatPercent`,`mfgDate`,`expiryDate`,`serialNumber`,`branchId` FROM `products` WHERE `id` IN (")
    val _inputSize: Int = _map.size()
    // Appends `_inputSize` comma-separated `?` marks, so 3 keys produce `IN (?,?,?)`.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    // Keys are bound in the map's key order, one per placeholder, starting at index 1.
    var _argIndex: Int = 1
    for (i in 0 until _map.size()) {
      val _item: Long = _map.keyAt(i)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // If the result has no `id` column, the method returns with the map unchanged. The `finally`
      // block still closes the statement.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "id")
      if (_itemKeyIndex == -1) {
        return
      }
      // These fixed indexes match the order of the explicit SELECT column list above.
      val _columnIndexOfId: Int = 0
      val _columnIndexOfBarcode: Int = 1
      val _columnIndexOfName: Int = 2
      val _columnIndexOfPrice: Int = 3
      val _columnIndexOfCategory: Int = 4
      val _columnIndexOfStockQuantity: Int = 5
      val _columnIndexOfCostPrice: Int = 6
      val _columnIndexOfImageUrl: Int = 7
      val _columnIndexOfNameEn: Int = 8
      val _columnIndexOfNameAr: Int = 9
      val _columnIndexOfVatPercent: Int = 10
      val _columnIndexOfMfgDate: Int = 11
      val _columnIndexOfExpiryDate: Int = 12
      val _columnIndexOfSerialNumber: Int = 13
      val _columnIndexOfBranchId: Int = 14
      while (_stmt.step()) {
        val _tmpKey: Long
        _tmpKey = _stmt.getLong(_itemKeyIndex)
        // Only keys that were requested are stored, so a row that does not match a key is ignored.
        if (_map.containsKey(_tmpKey)) {
          val _item_1: ProductEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpBarcode: String
          _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpPrice: Double
          _tmpPrice = _stmt.getDouble(_columnIndexOfPrice)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpStockQuantity: Int
          _tmpStockQuantity = _stmt.getLong(_columnIndexOfStockQuantity).toInt()
          val _tmpCostPrice: Double
          _tmpCostPrice = _stmt.getDouble(_columnIndexOfCostPrice)
          val _tmpImageUrl: String?
          if (_stmt.isNull(_columnIndexOfImageUrl)) {
            _tmpImageUrl = null
          } else {
            _tmpImageUrl = _stmt.getText(_columnIndexOfImageUrl)
          }
          val _tmpNameEn: String
          _tmpNameEn = _stmt.getText(_columnIndexOfNameEn)
          val _tmpNameAr: String
          _tmpNameAr = _stmt.getText(_columnIndexOfNameAr)
          val _tmpVatPercent: Double
          _tmpVatPercent = _stmt.getDouble(_columnIndexOfVatPercent)
          val _tmpMfgDate: String
          _tmpMfgDate = _stmt.getText(_columnIndexOfMfgDate)
          val _tmpExpiryDate: String
          _tmpExpiryDate = _stmt.getText(_columnIndexOfExpiryDate)
          val _tmpSerialNumber: String
          _tmpSerialNumber = _stmt.getText(_columnIndexOfSerialNumber)
          val _tmpBranchId: Long
          _tmpBranchId = _stmt.getLong(_columnIndexOfBranchId)
          _item_1 = ProductEntity(_tmpId,_tmpBarcode,_tmpName,_tmpPrice,_tmpCategory,_tmpStockQuantity,_tmpCostPrice,_tmpImageUrl,_tmpNameEn,_tmpNameAr,_tmpVatPercent,_tmpMfgDate,_tmpExpiryDate,_tmpSerialNumber,_tmpBranchId)
          // Replaces the null placeholder for this id with the loaded product.
          _map.put(_tmpKey, _item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  /**
   * Appends each `cart_items` row to the list in `_map` under its `transactionId`. Along the way
   * it loads each item's product with one nested batched query.
   */
  private
      fun __fetchRelationshipcartItemsAscomVelrovelSouqpulseDataLocalEntityCartItemWithProduct(_connection:
      SQLiteConnection, _map: LongSparseArray<MutableList<CartItemWithProduct>>) {
    if (_map.isEmpty()) {
      return
    }
    if (_map.size() > 999) {
      // `true` tells the chunking helper that the values are lists, so each chunk's lists are
      // carried through to the caller's map.
      recursiveFetchLongSparseArray(_map, true) { _tmpMap ->
        __fetchRelationshipcartItemsAscomVelrovelSouqpulseDataLocalEntityCartItemWithProduct(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`transactionId`,`productId`,`quantity`,`unitPrice`,`productName`,`productNameAr`,`barcode`,`note`,`costPrice`,`category` FROM `cart_items` WHERE `transactionId` IN (")
    val _inputSize: Int = _map.size()
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    for (i in 0 until _map.size()) {
      val _item: Long = _map.keyAt(i)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // The key column is `transactionId`. If it is absent from the result, the lists are left
      // unchanged.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "transactionId")
      if (_itemKeyIndex == -1) {
        return
      }
      val _columnIndexOfId: Int = 0
      val _columnIndexOfTransactionId: Int = 1
      val _columnIndexOfProductId: Int = 2
      val _columnIndexOfQuantity: Int = 3
      val _columnIndexOfUnitPrice: Int = 4
      val _columnIndexOfProductName: Int = 5
      val _columnIndexOfProductNameAr: Int = 6
      val _columnIndexOfBarcode: Int = 7
      val _columnIndexOfNote: Int = 8
      val _columnIndexOfCostPrice: Int = 9
      val _columnIndexOfCategory: Int = 10
      // Collects the distinct product ids of the fetched items, so the products load in one batch
      // instead of one query per item.
      val _collectionProduct: LongSparseArray<ProductEntity?> = LongSparseArray<ProductEntity?>()
      while (_stmt.step()) {
        val _tmpKey: Long?
        if (_stmt.isNull(_columnIndexOfProductId)) {
          _tmpKey = null
        } else {
          _tmpKey = _stmt.getLong(_columnIndexOfProductId)
        }
        if (_tmpKey != null) {
          _collectionProduct.put(_tmpKey, null)
        }
      }
      // Rewinds the cart-item statement so its rows can be read again once the products are
      // loaded.
      _stmt.reset()
      // Must run before the second pass, because that pass looks products up in
      // `_collectionProduct`.
      __fetchRelationshipproductsAscomVelrovelSouqpulseDataLocalEntityProductEntity(_connection, _collectionProduct)
      while (_stmt.step()) {
        val _tmpKey_1: Long?
        if (_stmt.isNull(_itemKeyIndex)) {
          _tmpKey_1 = null
        } else {
          _tmpKey_1 = _stmt.getLong(_itemKeyIndex)
        }
        if (_tmpKey_1 != null) {
          // Rows whose `transactionId` has no list in `_map` are skipped.
          val _tmpRelation: MutableList<CartItemWithProduct>? = _map.get(_tmpKey_1)
          if (_tmpRelation != null) {
            val _item_1: CartItemWithProduct
            val _tmpCartItem: CartItemEntity
            val _tmpId: Long
            _tmpId = _stmt.getLong(_columnIndexOfId)
            val _tmpTransactionId: Long?
            if (_stmt.isNull(_columnIndexOfTransactionId)) {
              _tmpTransactionId = null
            } else {
              _tmpTransactionId = _stmt.getLong(_columnIndexOfTransactionId)
            }
            val _tmpProductId: Long?
            if (_stmt.isNull(_columnIndexOfProductId)) {
              _tmpProductId = null
            } else {
              _tmpProductId = _stmt.getLong(_columnIndexOfProductId)
            }
            val _tmpQuantity: Int
            _tmpQuantity = _stmt.getLong(_columnIndexOfQuantity).toInt()
            val _tmpUnitPrice: Double
            _tmpUnitPrice = _stmt.getDouble(_columnIndexOfUnitPrice)
            val _tmpProductName: String
            _tmpProductName = _stmt.getText(_columnIndexOfProductName)
            val _tmpProductNameAr: String
            _tmpProductNameAr = _stmt.getText(_columnIndexOfProductNameAr)
            val _tmpBarcode: String
            _tmpBarcode = _stmt.getText(_columnIndexOfBarcode)
            val _tmpNote: String
            _tmpNote = _stmt.getText(_columnIndexOfNote)
            val _tmpCostPrice: Double
            _tmpCostPrice = _stmt.getDouble(_columnIndexOfCostPrice)
            val _tmpCategory: String
            _tmpCategory = _stmt.getText(_columnIndexOfCategory)
            _tmpCartItem = CartItemEntity(_tmpId,_tmpTransactionId,_tmpProductId,_tmpQuantity,_tmpUnitPrice,_tmpProductName,_tmpProductNameAr,_tmpBarcode,_tmpNote,_tmpCostPrice,_tmpCategory)
            val _tmpKey_2: Long?
            if (_stmt.isNull(_columnIndexOfProductId)) {
              _tmpKey_2 = null
            } else {
              _tmpKey_2 = _stmt.getLong(_columnIndexOfProductId)
            }
            // The product is null when `productId` is NULL or when no product row with that id was
            // found.
            val _tmpProduct: ProductEntity?
            if (_tmpKey_2 != null) {
              _tmpProduct = _collectionProduct.get(_tmpKey_2)
            } else {
              _tmpProduct = null
            }
            _item_1 = CartItemWithProduct(_tmpCartItem,_tmpProduct)
            // There is no ORDER BY, so items are added in whatever order SQLite returns the rows.
            _tmpRelation.add(_item_1)
          }
        }
      }
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Reports that no type converters are needed, since every column here maps to a plain SQLite
     * type.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
