/*
 * Implements CartDao on Room's SQLite connection API and stores cart lines in cart_items. A row
 * whose transactionId is NULL counts as part of the active cart. Inserts and whole-row updates go
 * through two adapters built once in init. The other writes are statements bound by hand, each run
 * by performSuspending in a writable transaction. Reads build CartItemEntity objects column by
 * column, and getActiveCartItems also attaches each line's ProductEntity through a batched lookup
 * on products. Once attachItemsToTransaction stamps rows with a transactionId, the active-cart
 * queries and guarded updates here no longer touch them.
 */
package com.velrovel.souqpulse.data.local.dao

import androidx.collection.LongSparseArray
import androidx.room.EntityDeleteOrUpdateAdapter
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

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * All database work goes through the single RoomDatabase passed in, and the class keeps no rows
 * between calls.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CartDao_Impl(
  __db: RoomDatabase,
) : CartDao {
  /**
   * The database every call runs on; performSuspending and createFlow take it to get a connection.
   */
  private val __db: RoomDatabase

  /**
   * Built once and reused by insertCartItem. Its bind writes the 11 columns in the same order as
   * the INSERT column list, so the two must change together.
   */
  private val __insertAdapterOfCartItemEntity: EntityInsertAdapter<CartItemEntity>

  /**
   * Used by updateCartItem. The statement has 12 placeholders, the last being the WHERE id, so it
   * binds the 11 columns and then id again.
   */
  private val __updateAdapterOfCartItemEntity: EntityDeleteOrUpdateAdapter<CartItemEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfCartItemEntity = object : EntityInsertAdapter<CartItemEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next rowid. For example, an
      // entity with id 0 gets a fresh id, while id 5 is inserted as 5. Under OR ABORT, a clash on
      // that key aborts the statement with an error.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `cart_items` (`id`,`transactionId`,`productId`,`quantity`,`unitPrice`,`productName`,`productNameAr`,`barcode`,`note`,`costPrice`,`category`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CartItemEntity) {
        statement.bindLong(1, entity.id)
        // transactionId and productId are nullable and need bindNull; every other field is bound
        // directly.
        val _tmpTransactionId: Long? = entity.transactionId
        if (_tmpTransactionId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpTransactionId)
        }
        val _tmpProductId: Long? = entity.productId
        if (_tmpProductId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpProductId)
        }
        // quantity is an Int but is stored through the 64-bit integer binding.
        statement.bindLong(4, entity.quantity.toLong())
        statement.bindDouble(5, entity.unitPrice)
        statement.bindText(6, entity.productName)
        statement.bindText(7, entity.productNameAr)
        statement.bindText(8, entity.barcode)
        statement.bindText(9, entity.note)
        statement.bindDouble(10, entity.costPrice)
        statement.bindText(11, entity.category)
      }
    }
    this.__updateAdapterOfCartItemEntity = object : EntityDeleteOrUpdateAdapter<CartItemEntity>() {
      protected override fun createQuery(): String = "UPDATE OR ABORT `cart_items` SET `id` = ?,`transactionId` = ?,`productId` = ?,`quantity` = ?,`unitPrice` = ?,`productName` = ?,`productNameAr` = ?,`barcode` = ?,`note` = ?,`costPrice` = ?,`category` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CartItemEntity) {
        // id goes into both slot 1 and slot 12, so the row is matched by id and its id is
        // rewritten to the same value.
        statement.bindLong(1, entity.id)
        val _tmpTransactionId: Long? = entity.transactionId
        if (_tmpTransactionId == null) {
          statement.bindNull(2)
        } else {
          statement.bindLong(2, _tmpTransactionId)
        }
        val _tmpProductId: Long? = entity.productId
        if (_tmpProductId == null) {
          statement.bindNull(3)
        } else {
          statement.bindLong(3, _tmpProductId)
        }
        statement.bindLong(4, entity.quantity.toLong())
        statement.bindDouble(5, entity.unitPrice)
        statement.bindText(6, entity.productName)
        statement.bindText(7, entity.productNameAr)
        statement.bindText(8, entity.barcode)
        statement.bindText(9, entity.note)
        statement.bindDouble(10, entity.costPrice)
        statement.bindText(11, entity.category)
        statement.bindLong(12, entity.id)
      }
    }
  }

  /**
   * insertAndReturnId yields the new row's id, which SQLite assigns when the entity's id was 0.
   * The call runs writable and inside a transaction.
   */
  public override suspend fun insertCartItem(cartItem: CartItemEntity): Long =
      performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCartItemEntity.insertAndReturnId(_connection, cartItem)
    _result
  }

  /**
   * Replaces every column of the row with the same id. The changed-row count from handle is
   * discarded, so an id with no row finishes without error. Unlike the narrower updates below,
   * this has no transactionId guard, so it also changes rows already attached to a transaction.
   */
  public override suspend fun updateCartItem(cartItem: CartItemEntity): Unit =
      performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfCartItemEntity.handle(_connection, cartItem)
  }

  /**
   * Emits the active cart ordered by id, with each line paired with its product or null. Because
   * products is in the watched table list, editing a product re-runs the query even when
   * cart_items is unchanged.
   */
  public override fun getActiveCartItems(): Flow<List<CartItemWithProduct>> {
    val _sql: String = "SELECT * FROM cart_items WHERE transactionId IS NULL ORDER BY id ASC"
    return createFlow(__db, true, arrayOf("products", "cart_items")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // These indexes are looked up by name in the SELECT * result, so they follow the table's
        // actual column order; a missing column throws.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTransactionId: Int = getColumnIndexOrThrow(_stmt, "transactionId")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfUnitPrice: Int = getColumnIndexOrThrow(_stmt, "unitPrice")
        val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
        val _columnIndexOfProductNameAr: Int = getColumnIndexOrThrow(_stmt, "productNameAr")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCostPrice: Int = getColumnIndexOrThrow(_stmt, "costPrice")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        // First pass: each distinct non-null productId becomes a key mapped to null, and the map
        // fills in as products load.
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
        // reset rewinds the same statement, so the second pass reads the rows again without
        // preparing a second query.
        _stmt.reset()
        // This must run before the second pass, because that pass reads products only from this
        // map.
        __fetchRelationshipproductsAscomVelrovelSouqpulseDataLocalEntityProductEntity(_connection,
            _collectionProduct)
        val _result: MutableList<CartItemWithProduct> =
            mutableListOf<CartItemWithProduct>()
        while (_stmt.step()) {
          var _item: CartItemWithProduct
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
          // Read as Long and narrowed to Int, matching how quantity was bound.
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
          _tmpCartItem =
              CartItemEntity(_tmpId,_tmpTransactionId,_tmpProductId,_tmpQuantity,_tmpUnitPrice,_tmpProductName,_tmpProductNameAr,_tmpBarcode,_tmpNote,_tmpCostPrice,_tmpCategory)
          // productId is read again as the relation key. A null productId and a product id with no
          // products row both give a null product.
          val _tmpKey_1: Long?
          if (_stmt.isNull(_columnIndexOfProductId)) {
            _tmpKey_1 = null
          } else {
            _tmpKey_1 = _stmt.getLong(_columnIndexOfProductId)
          }
          val _tmpRelation: ProductEntity? =
              if (_tmpKey_1 != null) _collectionProduct.get(_tmpKey_1) else null
          _item = CartItemWithProduct(_tmpCartItem,_tmpRelation)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns at most one active row whose productId and unitPrice equal the arguments, or null when
   * none match. The price is compared with SQL equality on the stored double, so 2.5 matches 2.5
   * but a value differing in the last bit does not. Runs read-only and outside a transaction.
   */
  public override suspend fun getActiveCartItemByProductAndPrice(productId: Long,
      unitPrice: Double): CartItemEntity? {
    val _sql: String =
        "SELECT * FROM cart_items WHERE transactionId IS NULL AND productId = ? AND unitPrice = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, productId)
        _argIndex = 2
        _stmt.bindDouble(_argIndex, unitPrice)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTransactionId: Int = getColumnIndexOrThrow(_stmt, "transactionId")
        val _columnIndexOfProductId: Int = getColumnIndexOrThrow(_stmt, "productId")
        val _columnIndexOfQuantity: Int = getColumnIndexOrThrow(_stmt, "quantity")
        val _columnIndexOfUnitPrice: Int = getColumnIndexOrThrow(_stmt, "unitPrice")
        val _columnIndexOfProductName: Int = getColumnIndexOrThrow(_stmt, "productName")
        val _columnIndexOfProductNameAr: Int = getColumnIndexOrThrow(_stmt, "productNameAr")
        val _columnIndexOfBarcode: Int = getColumnIndexOrThrow(_stmt, "barcode")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfCostPrice: Int = getColumnIndexOrThrow(_stmt, "costPrice")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _result: CartItemEntity?
        if (_stmt.step()) {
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
          _result =
              CartItemEntity(_tmpId,_tmpTransactionId,_tmpProductId,_tmpQuantity,_tmpUnitPrice,_tmpProductName,_tmpProductNameAr,_tmpBarcode,_tmpNote,_tmpCostPrice,_tmpCategory)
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
   * Deletes the line only while it is still in the active cart. An unknown id, or one already
   * attached to a transaction, leaves the table unchanged and raises no error.
   */
  public override suspend fun deleteCartItemById(id: Long): Unit = performSuspending(__db, false,
      true) { _connection ->
    val _sql: String = "DELETE FROM cart_items WHERE id = ? AND transactionId IS NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Uses the same guard as deleteCartItemById, so only an active row changes. The quantity is
   * written as given with no range check here, so zero or negative values are stored unless the
   * caller filters them.
   */
  public override suspend fun updateQuantity(id: Long, quantity: Int): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE cart_items SET quantity = ? WHERE id = ? AND transactionId IS NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, quantity.toLong())
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes only the price of an active line; attached lines keep their stored unitPrice.
   */
  public override suspend fun updateUnitPrice(id: Long, unitPrice: Double): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE cart_items SET unitPrice = ? WHERE id = ? AND transactionId IS NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindDouble(_argIndex, unitPrice)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Overwrites the note of an active line. The note is bound as text, so this method cannot set it
   * to NULL.
   */
  public override suspend fun updateNote(id: Long, note: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE cart_items SET note = ? WHERE id = ? AND transactionId IS NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, note)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every active line in one statement and leaves rows that carry a transactionId in
   * place.
   */
  public override suspend fun clearActiveCart(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM cart_items WHERE transactionId IS NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Moves the listed active lines into a transaction and returns the count from
   * getTotalChangedRows, read on the same connection right after the update. For ids [4, 7] the
   * SQL ends in id IN (?,?), with transactionId bound to slot 1, 4 to slot 2 and 7 to slot 3.
   */
  public override suspend fun attachItemsToTransaction(transactionId: Long, cartItemIds: List<Long>):
      Int = performSuspending(__db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE cart_items SET transactionId = ")
    _stringBuilder.append("?")
    // Each attached row copies costPrice and category from its product at this moment. If
    // productId is null or the product row does not exist, costPrice becomes -1 and category
    // becomes the empty string. The IS NULL guard skips ids that already belong to a transaction.
    _stringBuilder.append(", costPrice = COALESCE((SELECT p.costPrice FROM products p WHERE p.id = cart_items.productId), -1), category = COALESCE((SELECT p.category FROM products p WHERE p.id = cart_items.productId), '') WHERE transactionId IS NULL AND id IN (")
    val _inputSize: Int = cartItemIds.size
    // The placeholder count equals the list size, so the statement text depends on the call and is
    // prepared on each call.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, transactionId)
      _argIndex = 2
      // Ids are bound from slot 2 upward in list order, after the transactionId in slot 1.
      for (_item: Long in cartItemIds) {
        _stmt.bindLong(_argIndex, _item)
        _argIndex++
      }
      _stmt.step()
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Copies a product's current name, nameAr and barcode into every active line for that product.
   * Lines already attached to a transaction keep their stored snapshot.
   */
  public override suspend fun refreshActiveSnapshot(
    productId: Long,
    name: String,
    nameAr: String,
    barcode: String,
  ): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String =
        "UPDATE cart_items SET productName = ?, productNameAr = ?, barcode = ? WHERE productId = ? AND transactionId IS NULL"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, name)
      _argIndex = 2
      _stmt.bindText(_argIndex, nameAr)
      _argIndex = 3
      _stmt.bindText(_argIndex, barcode)
      _argIndex = 4
      _stmt.bindLong(_argIndex, productId)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Fills each key of the map with its ProductEntity from products, and keys with no matching row
   * stay null. getActiveCartItems calls it on the same connection between its two passes.
   */
  private
      fun __fetchRelationshipproductsAscomVelrovelSouqpulseDataLocalEntityProductEntity(_connection: SQLiteConnection,
      _map: LongSparseArray<ProductEntity?>) {
    // There is nothing to look up when the active cart holds no product ids.
    if (_map.isEmpty()) {
      return
    }
    // With more than 999 keys, recursiveFetchLongSparseArray splits the map into smaller maps and
    // calls this method on each. This keeps every IN list within 999 bound parameters; for
    // example, 2,500 keys give three queries.
    if (_map.size() > 999) {
      recursiveFetchLongSparseArray(_map, false) { _tmpMap ->
        __fetchRelationshipproductsAscomVelrovelSouqpulseDataLocalEntityProductEntity(_connection, _tmpMap)
      }
      return
    }
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("SELECT `id`,`barcode`,`name`,`price`,`category`,`stockQuantity`,`costPrice`,`imageUrl`,`nameEn`,`nameAr`,`vatPercent`,`mfgDate`,`expiryDate`,`serialNumber`,`branchId` FROM `products` WHERE `id` IN (")
    val _inputSize: Int = _map.size()
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    var _argIndex: Int = 1
    // Keys are bound by index in the map's order, starting at slot 1.
    for (i in 0 until _map.size()) {
      val _item: Long = _map.keyAt(i)
      _stmt.bindLong(_argIndex, _item)
      _argIndex++
    }
    try {
      // The id column is found by name. If it is absent, the method returns and leaves every value
      // null.
      val _itemKeyIndex: Int = getColumnIndex(_stmt, "id")
      if (_itemKeyIndex == -1) {
        return
      }
      // The other indexes are fixed numbers because the SELECT lists its columns explicitly, so
      // they must follow that list's order.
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
        val _key: Long
        _key = _stmt.getLong(_itemKeyIndex)
        // Only rows whose id was requested are stored, and each replaces the null placeholder for
        // its key.
        if (_map.containsKey(_key)) {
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
          // stockQuantity is narrowed from Long to Int, like quantity above.
          _tmpStockQuantity = _stmt.getLong(_columnIndexOfStockQuantity).toInt()
          val _tmpCostPrice: Double
          _tmpCostPrice = _stmt.getDouble(_columnIndexOfCostPrice)
          // imageUrl is the only product column here checked for NULL; the other columns are read
          // directly.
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
          _item_1 =
              ProductEntity(_tmpId,_tmpBarcode,_tmpName,_tmpPrice,_tmpCategory,_tmpStockQuantity,_tmpCostPrice,_tmpImageUrl,_tmpNameEn,_tmpNameAr,_tmpVatPercent,_tmpMfgDate,_tmpExpiryDate,_tmpSerialNumber,_tmpBranchId)
          _map.put(_key, _item_1)
        }
      }
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * No type converters are needed, because every column maps directly to Long, Int, Double or
     * String.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
