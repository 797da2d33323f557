/*
 * Builds the Room database for the point-of-sale data: six tables for products, cart lines,
 * transactions, customers, due payments and per-branch stock. Room calls createOpenDelegate when
 * it opens the file; the delegate creates or drops the tables, turns on foreign keys for each
 * connection, and checks the table layout on disk against the layout it expects. Each DAO is built
 * the first time it is requested, and all DAOs share this database instance. The invalidation
 * tracker watches the same six tables, so queries that observe any of them are told when those
 * tables change.
 */
package com.velrovel.souqpulse.data.local

import androidx.compose.runtime.internal.StabilityInferred
import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.velrovel.souqpulse.data.local.dao.BranchStockDao
import com.velrovel.souqpulse.data.local.dao.BranchStockDao_Impl
import com.velrovel.souqpulse.data.local.dao.CartDao
import com.velrovel.souqpulse.data.local.dao.CartDao_Impl
import com.velrovel.souqpulse.data.local.dao.CustomerDao
import com.velrovel.souqpulse.data.local.dao.CustomerDao_Impl
import com.velrovel.souqpulse.data.local.dao.DuePaymentDao
import com.velrovel.souqpulse.data.local.dao.DuePaymentDao_Impl
import com.velrovel.souqpulse.data.local.dao.ProductDao
import com.velrovel.souqpulse.data.local.dao.ProductDao_Impl
import com.velrovel.souqpulse.data.local.dao.TransactionDao
import com.velrovel.souqpulse.data.local.dao.TransactionDao_Impl
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "RECEIVER_NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS", "UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER", "UNUSED_PARAMETER"])
@StabilityInferred(parameters = 0)
class SouqPulseDatabase_Impl : SouqPulseDatabase() {
  /**
   * Each DAO is built on first access only, from this database, and cached. Kotlin's default lazy
   * is synchronized, so concurrent first calls still yield a single instance for this database.
   */
  private val _branchStockDao: Lazy<BranchStockDao> = lazy {
    BranchStockDao_Impl(this)
  }

  private val _productDao: Lazy<ProductDao> = lazy {
    ProductDao_Impl(this)
  }

  private val _cartDao: Lazy<CartDao> = lazy {
    CartDao_Impl(this)
  }

  private val _transactionDao: Lazy<TransactionDao> = lazy {
    TransactionDao_Impl(this)
  }

  private val _customerDao: Lazy<CustomerDao> = lazy {
    CustomerDao_Impl(this)
  }

  private val _duePaymentDao: Lazy<DuePaymentDao> = lazy {
    DuePaymentDao_Impl(this)
  }

  override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version. The first hash must be the same text as the one
    // written into room_master_table in createAllTables, because Room compares the two when it
    // opens the database.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(17,
        "817b34a33e38783073b35be22083e046", "ef1331d38d27ebf1c7a3a7f67401aaba") {
      // Runs on an empty database. Each statement uses IF NOT EXISTS, so running it again leaves
      // existing tables and rows as they are.
      override fun createAllTables(connection: SQLiteConnection) {
        // The later columns have DEFAULT values ('' or 0), so older rows and inserts that omit
        // them still meet NOT NULL. Stock is kept here in stockQuantity and, per branch, in
        // branch_stock.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `products` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `barcode` TEXT NOT NULL, `name` TEXT NOT NULL, `price` REAL NOT NULL, `category` TEXT NOT NULL, `stockQuantity` INTEGER NOT NULL, `costPrice` REAL NOT NULL, `imageUrl` TEXT, `nameEn` TEXT NOT NULL, `nameAr` TEXT NOT NULL, `vatPercent` REAL NOT NULL, `mfgDate` TEXT NOT NULL DEFAULT '', `expiryDate` TEXT NOT NULL DEFAULT '', `serialNumber` TEXT NOT NULL DEFAULT '', `branchId` INTEGER NOT NULL DEFAULT 0)")
        // Deleting a product sets productId to NULL in its cart lines but keeps the lines, and the
        // copied name, barcode, price and category stay. Deleting a transaction deletes its cart
        // lines through CASCADE. SQLite accepts a reference to transactions before that table is
        // created. The costPrice default of -1 must match the '-1' checked in onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cart_items` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `transactionId` INTEGER, `productId` INTEGER, `quantity` INTEGER NOT NULL, `unitPrice` REAL NOT NULL, `productName` TEXT NOT NULL DEFAULT '', `productNameAr` TEXT NOT NULL DEFAULT '', `barcode` TEXT NOT NULL DEFAULT '', `note` TEXT NOT NULL DEFAULT '', `costPrice` REAL NOT NULL DEFAULT -1, `category` TEXT NOT NULL DEFAULT '', FOREIGN KEY(`productId`) REFERENCES `products`(`id`) ON UPDATE NO ACTION ON DELETE SET NULL , FOREIGN KEY(`transactionId`) REFERENCES `transactions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        // Indexes on both foreign-key columns make lookups by product or transaction cheaper, as
        // do the parent-side deletes that cascade or set NULL.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cart_items_productId` ON `cart_items` (`productId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_cart_items_transactionId` ON `cart_items` (`transactionId`)")
        // customerId is nullable and has no foreign key, so a sale can have no customer, and the
        // database does not check that the id exists. returnOfId defaults to 0 rather than NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `transactions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `timestamp` INTEGER NOT NULL, `subtotal` REAL NOT NULL, `vatAmount` REAL NOT NULL, `totalAmount` REAL NOT NULL, `paymentMethod` TEXT NOT NULL, `customerId` INTEGER, `pointsRedeemed` INTEGER NOT NULL DEFAULT 0, `pointsEarned` INTEGER NOT NULL DEFAULT 0, `discountAmount` REAL NOT NULL DEFAULT 0, `tenderedAmount` REAL NOT NULL DEFAULT 0, `changeDue` REAL NOT NULL DEFAULT 0, `cashierName` TEXT NOT NULL DEFAULT '', `branchId` INTEGER NOT NULL DEFAULT 0, `returnOfId` INTEGER NOT NULL DEFAULT 0, `remoteRef` TEXT NOT NULL DEFAULT '')")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `customers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `phone` TEXT NOT NULL, `pointsBalance` INTEGER NOT NULL, `dueDate` TEXT NOT NULL, `lastRemindedDate` TEXT NOT NULL)")
        // customerId is NOT NULL here, but the column only has an index, so the database does not
        // check that a matching customer exists.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `due_payments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `customerId` INTEGER NOT NULL, `amount` REAL NOT NULL, `timestamp` INTEGER NOT NULL, `cashierName` TEXT NOT NULL, `note` TEXT NOT NULL, `branchId` INTEGER NOT NULL DEFAULT 0)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_due_payments_customerId` ON `due_payments` (`customerId`)")
        // The composite key (productId, branchId) allows one quantity row per product per branch.
        // A second insert for the same pair breaks the key unless the DAO replaces the row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `branch_stock` (`productId` INTEGER NOT NULL, `branchId` INTEGER NOT NULL, `qty` INTEGER NOT NULL, PRIMARY KEY(`productId`, `branchId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps a single row, so rerunning this overwrites the
        // stored hash and adds no duplicate.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '817b34a33e38783073b35be22083e046')")
      }

      // Removes the six data tables but leaves room_master_table in place.
      override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `products`")
        connection.execSQL("DROP TABLE IF EXISTS `cart_items`")
        connection.execSQL("DROP TABLE IF EXISTS `transactions`")
        connection.execSQL("DROP TABLE IF EXISTS `customers`")
        connection.execSQL("DROP TABLE IF EXISTS `due_payments`")
        connection.execSQL("DROP TABLE IF EXISTS `branch_stock`")
      }

      // No extra setup is needed after the tables are first created.
      override fun onCreate(connection: SQLiteConnection) {
      }

      override fun onOpen(connection: SQLiteConnection) {
        // SQLite turns foreign keys off on each new connection, so this runs on every open.
        // Without it, the SET NULL and CASCADE rules on cart_items never fire.
        connection.execSQL("PRAGMA foreign_keys = ON")
        // Connects the invalidation tracker to this connection once foreign keys are on, so
        // table-change notifications work from the first query.
        internalInitInvalidationTracker(connection)
      }

      // Clears any FTS sync triggers before migrations change tables. None of the tables here are
      // FTS tables.
      override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Nothing has to run after a migration.
      override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table, builds the expected TableInfo, reads the real one from the connection and
      // compares them, in the order products, cart_items, transactions, customers, due_payments,
      // branch_stock. The first mismatch returns a failure naming the table with both layouts
      // printed, and the remaining tables are not checked. Valid is returned only when all six
      // match.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        val _columnsProducts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, type affinity, not-null flag, primary key position (0
        // means not part of the key, 1 means the first key column), default value text, and the
        // last flag. The same pattern repeats for every table below.
        _columnsProducts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsProducts.put("barcode", TableInfo.Column("barcode", "TEXT", true, 0, null, 1))
        _columnsProducts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsProducts.put("price", TableInfo.Column("price", "REAL", true, 0, null, 1))
        _columnsProducts.put("category", TableInfo.Column("category", "TEXT", true, 0, null, 1))
        _columnsProducts.put("stockQuantity", TableInfo.Column("stockQuantity", "INTEGER", true, 0,
            null, 1))
        _columnsProducts.put("costPrice", TableInfo.Column("costPrice", "REAL", true, 0, null, 1))
        _columnsProducts.put("imageUrl", TableInfo.Column("imageUrl", "TEXT", false, 0, null, 1))
        _columnsProducts.put("nameEn", TableInfo.Column("nameEn", "TEXT", true, 0, null, 1))
        _columnsProducts.put("nameAr", TableInfo.Column("nameAr", "TEXT", true, 0, null, 1))
        _columnsProducts.put("vatPercent", TableInfo.Column("vatPercent", "REAL", true, 0, null, 1))
        // The default is compared as the text '' with its quotes, just as it appears in the CREATE
        // statement. If the table on disk lacks the DEFAULT clause, the check fails even though
        // the data is the same.
        _columnsProducts.put("mfgDate", TableInfo.Column("mfgDate", "TEXT", true, 0, "''", 1))
        _columnsProducts.put("expiryDate", TableInfo.Column("expiryDate", "TEXT", true, 0, "''", 1))
        _columnsProducts.put("serialNumber", TableInfo.Column("serialNumber", "TEXT", true, 0, "''",
            1))
        _columnsProducts.put("branchId", TableInfo.Column("branchId", "INTEGER", true, 0, "0", 1))
        // Products has no foreign keys or indexes, so empty sets are expected and any index found
        // on disk causes a mismatch.
        val _foreignKeysProducts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesProducts: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoProducts: TableInfo = TableInfo("products", _columnsProducts, _foreignKeysProducts,
            _indicesProducts)
        // Reads the table's columns, foreign keys and indexes from the open connection. A table
        // that is missing comes back with no columns and so fails the comparison.
        val _existingProducts: TableInfo = read(connection, "products")
        if (!_infoProducts.equals(_existingProducts)) {
          // trimMargin strips everything up to each leading bar, so the message lists the table,
          // then the expected layout, then the found layout, each on its own line.
          return RoomOpenDelegate.ValidationResult(false, """
              |products(com.velrovel.souqpulse.data.local.entity.ProductEntity).
              | Expected:
              |${_infoProducts}
              | Found:
              |${_existingProducts}""".trimMargin())
        }
        val _columnsCartItems: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCartItems.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsCartItems.put("transactionId", TableInfo.Column("transactionId", "INTEGER", false, 0,
            null, 1))
        // Both cart_items foreign-key columns are nullable, so a SET NULL can be stored after a
        // product is deleted.
        _columnsCartItems.put("productId", TableInfo.Column("productId", "INTEGER", false, 0, null, 1))
        _columnsCartItems.put("quantity", TableInfo.Column("quantity", "INTEGER", true, 0, null, 1))
        _columnsCartItems.put("unitPrice", TableInfo.Column("unitPrice", "REAL", true, 0, null, 1))
        _columnsCartItems.put("productName", TableInfo.Column("productName", "TEXT", true, 0, "''", 1))
        _columnsCartItems.put("productNameAr", TableInfo.Column("productNameAr", "TEXT", true, 0, "''",
            1))
        _columnsCartItems.put("barcode", TableInfo.Column("barcode", "TEXT", true, 0, "''", 1))
        _columnsCartItems.put("note", TableInfo.Column("note", "TEXT", true, 0, "''", 1))
        // The -1 default here must match the table's DEFAULT -1 as text, so changing one without
        // the other fails validation.
        _columnsCartItems.put("costPrice", TableInfo.Column("costPrice", "REAL", true, 0, "-1", 1))
        _columnsCartItems.put("category", TableInfo.Column("category", "TEXT", true, 0, "''", 1))
        val _foreignKeysCartItems: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // ForeignKey arguments are the referenced table, the on-delete action, the on-update
        // action, the local columns and the referenced columns. Here they mean deleting a product
        // sets productId to NULL.
        _foreignKeysCartItems.add(TableInfo.ForeignKey("products", "SET NULL", "NO ACTION",
            listOf("productId"), listOf("id")))
        // Deleting a transaction deletes its cart lines, which only happens because onOpen turns
        // foreign keys on.
        _foreignKeysCartItems.add(TableInfo.ForeignKey("transactions", "CASCADE", "NO ACTION",
            listOf("transactionId"), listOf("id")))
        val _indicesCartItems: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are the name, the unique flag (false here), the columns and their sort
        // orders. The names must match the CREATE INDEX statements exactly.
        _indicesCartItems.add(TableInfo.Index("index_cart_items_productId", false,
            listOf("productId"), listOf("ASC")))
        _indicesCartItems.add(TableInfo.Index("index_cart_items_transactionId", false,
            listOf("transactionId"), listOf("ASC")))
        val _infoCartItems: TableInfo = TableInfo("cart_items", _columnsCartItems,
            _foreignKeysCartItems, _indicesCartItems)
        val _existingCartItems: TableInfo = read(connection, "cart_items")
        if (!_infoCartItems.equals(_existingCartItems)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |cart_items(com.velrovel.souqpulse.data.local.entity.CartItemEntity).
              | Expected:
              |${_infoCartItems}
              | Found:
              |${_existingCartItems}""".trimMargin())
        }
        val _columnsTransactions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsTransactions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsTransactions.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            1))
        _columnsTransactions.put("subtotal", TableInfo.Column("subtotal", "REAL", true, 0, null, 1))
        _columnsTransactions.put("vatAmount", TableInfo.Column("vatAmount", "REAL", true, 0, null, 1))
        _columnsTransactions.put("totalAmount", TableInfo.Column("totalAmount", "REAL", true, 0, null,
            1))
        _columnsTransactions.put("paymentMethod", TableInfo.Column("paymentMethod", "TEXT", true, 0,
            null, 1))
        // The only nullable column in transactions, so a sale without a customer is stored as
        // NULL, not 0.
        _columnsTransactions.put("customerId", TableInfo.Column("customerId", "INTEGER", false, 0,
            null, 1))
        _columnsTransactions.put("pointsRedeemed", TableInfo.Column("pointsRedeemed", "INTEGER", true,
            0, "0", 1))
        _columnsTransactions.put("pointsEarned", TableInfo.Column("pointsEarned", "INTEGER", true, 0,
            "0", 1))
        _columnsTransactions.put("discountAmount", TableInfo.Column("discountAmount", "REAL", true, 0,
            "0", 1))
        _columnsTransactions.put("tenderedAmount", TableInfo.Column("tenderedAmount", "REAL", true, 0,
            "0", 1))
        _columnsTransactions.put("changeDue", TableInfo.Column("changeDue", "REAL", true, 0, "0", 1))
        _columnsTransactions.put("cashierName", TableInfo.Column("cashierName", "TEXT", true, 0,
            "''", 1))
        _columnsTransactions.put("branchId", TableInfo.Column("branchId", "INTEGER", true, 0, "0", 1))
        // Unlike customerId, returnOfId is not null with a default of 0, so a value of 0 stands in
        // for "not set" on this column.
        _columnsTransactions.put("returnOfId", TableInfo.Column("returnOfId", "INTEGER", true, 0,
            "0", 1))
        // remoteRef, like the other later columns, defaults to '' so older rows still meet NOT
        // NULL.
        _columnsTransactions.put("remoteRef", TableInfo.Column("remoteRef", "TEXT", true, 0, "''", 1))
        val _foreignKeysTransactions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTransactions: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTransactions: TableInfo = TableInfo("transactions", _columnsTransactions,
            _foreignKeysTransactions, _indicesTransactions)
        val _existingTransactions: TableInfo = read(connection, "transactions")
        if (!_infoTransactions.equals(_existingTransactions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |transactions(com.velrovel.souqpulse.data.local.entity.TransactionEntity).
              | Expected:
              |${_infoTransactions}
              | Found:
              |${_existingTransactions}""".trimMargin())
        }
        // None of the customers columns has a default, so every insert must supply all six values.
        val _columnsCustomers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCustomers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsCustomers.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsCustomers.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null, 1))
        _columnsCustomers.put("pointsBalance", TableInfo.Column("pointsBalance", "INTEGER", true, 0,
            null, 1))
        _columnsCustomers.put("dueDate", TableInfo.Column("dueDate", "TEXT", true, 0, null, 1))
        _columnsCustomers.put("lastRemindedDate", TableInfo.Column("lastRemindedDate", "TEXT", true,
            0, null, 1))
        val _foreignKeysCustomers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCustomers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCustomers: TableInfo = TableInfo("customers", _columnsCustomers,
            _foreignKeysCustomers, _indicesCustomers)
        val _existingCustomers: TableInfo = read(connection, "customers")
        if (!_infoCustomers.equals(_existingCustomers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |customers(com.velrovel.souqpulse.data.local.entity.CustomerEntity).
              | Expected:
              |${_infoCustomers}
              | Found:
              |${_existingCustomers}""".trimMargin())
        }
        val _columnsDuePayments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDuePayments.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        // The column is not nullable, yet no foreign key is expected, so validation passes without
        // any link to customers.
        _columnsDuePayments.put("customerId", TableInfo.Column("customerId", "INTEGER", true, 0, null,
            1))
        _columnsDuePayments.put("amount", TableInfo.Column("amount", "REAL", true, 0, null, 1))
        _columnsDuePayments.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            1))
        _columnsDuePayments.put("cashierName", TableInfo.Column("cashierName", "TEXT", true, 0, null,
            1))
        _columnsDuePayments.put("note", TableInfo.Column("note", "TEXT", true, 0, null, 1))
        _columnsDuePayments.put("branchId", TableInfo.Column("branchId", "INTEGER", true, 0, "0", 1))
        val _foreignKeysDuePayments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDuePayments: MutableSet<TableInfo.Index> = mutableSetOf()
        // Only due_payments and cart_items expect indexes. Adding or renaming one in the schema
        // without changing this set makes validation fail.
        _indicesDuePayments.add(TableInfo.Index("index_due_payments_customerId", false,
            listOf("customerId"), listOf("ASC")))
        val _infoDuePayments: TableInfo = TableInfo("due_payments", _columnsDuePayments,
            _foreignKeysDuePayments, _indicesDuePayments)
        val _existingDuePayments: TableInfo = read(connection, "due_payments")
        if (!_infoDuePayments.equals(_existingDuePayments)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |due_payments(com.velrovel.souqpulse.data.local.entity.DuePaymentEntity).
              | Expected:
              |${_infoDuePayments}
              | Found:
              |${_existingDuePayments}""".trimMargin())
        }
        val _columnsBranchStock: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The primary key positions are 1 for productId and 2 for branchId, which must follow
        // their order in the PRIMARY KEY clause. Swapping them in the table definition would fail
        // validation.
        _columnsBranchStock.put("productId", TableInfo.Column("productId", "INTEGER", true, 1, null,
            1))
        _columnsBranchStock.put("branchId", TableInfo.Column("branchId", "INTEGER", true, 2, null, 1))
        _columnsBranchStock.put("qty", TableInfo.Column("qty", "INTEGER", true, 0, null, 1))
        val _foreignKeysBranchStock: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBranchStock: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoBranchStock: TableInfo = TableInfo("branch_stock", _columnsBranchStock,
            _foreignKeysBranchStock, _indicesBranchStock)
        val _existingBranchStock: TableInfo = read(connection, "branch_stock")
        if (!_infoBranchStock.equals(_existingBranchStock)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |branch_stock(com.velrovel.souqpulse.data.local.entity.BranchStockEntity).
              | Expected:
              |${_infoBranchStock}
              | Found:
              |${_existingBranchStock}""".trimMargin())
        }
        // Reached only when all six tables match their expected layout.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * No shadow tables or views are registered. The six names listed are the tables whose changes
   * are passed on to observers. A new table left out of this list would never notify the queries
   * that read it.
   */
  override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this,
        _shadowTablesMap,
        _viewTables, "products", "cart_items", "transactions", "customers", "due_payments",
        "branch_stock")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation declares. Room checks
   * these against the converters the database was built with, so one that is missing is reported
   * when the database is set up.
   */
  public override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(BranchStockDao::class, BranchStockDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ProductDao::class, ProductDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CartDao::class, CartDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(TransactionDao::class, TransactionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CustomerDao::class, CustomerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DuePaymentDao::class, DuePaymentDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so the set is empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no automatic migrations. Any upgrade from an older schema version must come from
   * migrations supplied outside this class.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out
      AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each accessor returns the cached lazy value, so repeated calls give the same DAO instance for
   * this database.
   */
  public override fun branchStockDao(): BranchStockDao = _branchStockDao.value

  public override fun productDao(): ProductDao = _productDao.value

  public override fun cartDao(): CartDao = _cartDao.value

  public override fun transactionDao(): TransactionDao = _transactionDao.value

  public override fun customerDao(): CustomerDao = _customerDao.value

  public override fun duePaymentDao(): DuePaymentDao = _duePaymentDao.value
}
