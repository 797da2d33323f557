/*
 * The inventory tab of the settings dialog: search, the product list (ProductInventoryRow), add and
 * edit through EditProductDialog, the add-item page with the bulk grid, the categories dialog, CSV
 * export and import, and delete with a confirmation. The small row pieces the list uses live here too.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewModelScope
import com.velrovel.souqpulse.domain.model.Branch
import com.velrovel.souqpulse.domain.model.BranchStockCalc
import com.velrovel.souqpulse.domain.model.CategoryPath
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.presentation.viewmodel.PosUiState
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.addCategory
import com.velrovel.souqpulse.presentation.viewmodel.exportCsv
import com.velrovel.souqpulse.presentation.viewmodel.importCsv
import com.velrovel.souqpulse.presentation.viewmodel.printItemLabel
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.CategoryStore
import com.velrovel.souqpulse.utils.ProductDates
import com.velrovel.souqpulse.utils.ProductImages
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Below this many units a product shows as low stock. */
private const val LOW_STOCK = 10

@Composable
fun InventoryTab(viewModel: PosViewModel, uiState: PosUiState, modifier: Modifier = Modifier) {
    val settings = uiState.settings
    val language = settings.language
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf(uiState.inventorySearchQuery) }
    // The search filters the shop-wide product list, so leaving the tab clears it.
    DisposableEffect(Unit) { onDispose { viewModel.searchInventory("") } }
    val editingProduct = remember { mutableStateOf<Product?>(null) }
    val branchStockFor = remember { mutableStateOf<Product?>(null) }
    val pendingAdminDelete = remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    var adding by remember { mutableStateOf(false) }
    var addPage by remember { mutableStateOf(false) }
    var showCategories by remember { mutableStateOf(false) }
    val categories = remember { mutableStateOf(CategoryStore.loadAll()) }
    fun reloadCategories() {
        scope.launch { delay(300); categories.value = withContext(Dispatchers.IO) { CategoryStore.loadAll() } }
    }
    val categoryNames = (categories.value.map { it.first } + uiState.inventoryProducts.map { CategoryPath.of(it) })
        .distinctBy { it.lowercase() }
    val categoryArabic = categories.value.associate { it.first to it.second }
    val placeNames = remember(uiState.branches) {
        mapOf(0L to tr(language, "Main shop", "المتجر الرئيسي", "মূল দোকান")) + uiState.branches.associate { it.id to it.name }
    }

    if (addPage) {
        AddItemPage(
            viewModel, settings, categoryNames, uiState.activeBranchId,
            onAddCategory = { name, parent -> viewModel.addCategory(name, parent); reloadCategories() },
            onBack = { addPage = false },
            modifier = modifier,
        )
        return
    }

    Column(modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it; viewModel.searchInventory(it) },
                label = { Text(tr("Search by name or barcode", "ابحث بالاسم أو الباركود", "নাম বা বারকোড দিয়ে খুঁজুন")) },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Button(onClick = { adding = true }) { Text(tr("Add product", "إضافة منتج", "পণ্য যোগ")) }
            OutlinedButton(onClick = { addPage = true }) { Text(tr("Add many", "إضافة عدة أصناف", "অনেক যোগ")) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = { showCategories = true }) { Text(tr("Categories", "الفئات", "ক্যাটাগরি")) }
            OutlinedButton(onClick = { viewModel.viewModelScope.launch { viewModel.exportCsv { _, _ -> } } }) {
                Text(tr("Export CSV", "تصدير CSV", "CSV এক্সপোর্ট"))
            }
            OutlinedButton(onClick = { viewModel.viewModelScope.launch { viewModel.importCsv { _, _ -> } } }) {
                Text(tr("Import CSV", "استيراد CSV", "CSV ইমপোর্ট"))
            }
            OutlinedButton(onClick = {
                pendingAdminDelete.value = tr(language, "Delete ALL products?", "حذف كل المنتجات؟", "সব পণ্য মুছবেন?") to { viewModel.deleteAllProducts() }
            }) { Text(tr("Delete all", "حذف الكل", "সব মুছুন"), color = MaterialTheme.colorScheme.error) }
            Text(
                tr("${uiState.inventoryProducts.size} products", "${uiState.inventoryProducts.size} منتج", "${uiState.inventoryProducts.size}টি পণ্য"),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        HorizontalDivider()
        LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(uiState.inventoryProducts, key = { it.id }) { p ->
                Column {
                    ProductInventoryRow(
                        p, com.velrovel.souqpulse.utils.ProductSanity.problem(p), settings, uiState.branches, language,
                        MaterialTheme.colorScheme.error, Color(0xFFD97706), uiState.branchStock, placeNames,
                        uiState.stockBranchId, uiState.activeBranchId, branchStockFor,
                        { viewModel.printItemLabel(it) }, { viewModel.deleteProduct(it) }, editingProduct, pendingAdminDelete,
                    )(this)
                }
            }
        }
    }

    if (adding || editingProduct.value != null) {
        val initial = editingProduct.value
        EditProductDialog(
            initial = initial,
            language = language,
            features = settings,
            categories = categoryNames,
            categoryArabic = categoryArabic,
            branches = uiState.branches,
            defaultBranch = uiState.activeBranchId,
            onSave = { input ->
                if (initial == null) viewModel.addProduct(input) else viewModel.updateProduct(initial.id, input)
                adding = false; editingProduct.value = null
            },
            onDismiss = { adding = false; editingProduct.value = null },
        )
    }
    branchStockFor.value?.let { p ->
        BranchStockDialog(
            product = p,
            branches = uiState.branches,
            branchStock = uiState.branchStock,
            onSave = { storeQty, perBranch ->
                viewModel.viewModelScope.launch { viewModel.repository.setBranchStock(p.id, storeQty, perBranch) }
                branchStockFor.value = null
            },
            onDismiss = { branchStockFor.value = null },
        )
    }
    pendingAdminDelete.value?.let { (what, action) ->
        AlertDialog(
            onDismissRequest = { pendingAdminDelete.value = null },
            title = { Text(what) },
            confirmButton = {
                Button(onClick = { pendingAdminDelete.value = null; action() }) { Text(tr("Delete", "حذف", "মুছুন")) }
            },
            dismissButton = { TextButton(onClick = { pendingAdminDelete.value = null }) { Text(tr("Cancel", "إلغاء", "বাতিল")) } },
        )
    }
    if (showCategories) {
        CategoriesDialog(
            categories = categories.value,
            onAdd = { name, parent -> viewModel.addCategory(name, parent); reloadCategories() },
            onRename = { old, new -> viewModel.renameCategory(old, new); reloadCategories() },
            onSetArabic = { c, ar -> viewModel.setCategoryArabic(c, ar); reloadCategories() },
            onDelete = { viewModel.deleteCategory(it); reloadCategories() },
            onDismiss = { showCategories = false },
        )
    }
}

/** The add-item page: categories on the left, the bulk grid on the right. */
@Composable
private fun AddItemPage(
    viewModel: PosViewModel,
    settings: PosSettings,
    categories: List<String>,
    branchId: Long,
    onAddCategory: (String, String) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier,
) {
    var category by remember { mutableStateOf("") }
    var search by remember { mutableStateOf("") }
    val newName = remember { mutableStateOf("") }
    val addInto = remember { mutableStateOf("") }
    Column(modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { AddItemPageSingletons.backToInventoryIcon() }
            Text(tr("Add items", "إضافة أصناف", "আইটেম যোগ"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        }
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(Modifier.width(220.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedTextField(search, { search = it }, label = AddItemPageSingletons.searchCategoryLabel, singleLine = true)
                val exists = categories.any { it.equals(newName.value.trim(), true) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        newName.value, { newName.value = it }, singleLine = true,
                        placeholder = { Text(tr("New category", "فئة جديدة", "নতুন ক্যাটাগরি")) },
                        modifier = Modifier.weight(1f)
                            .onPreviewKeyEvent(CategoriesDialogAddKeyHandler(exists, onAddCategory, newName, addInto)),
                    )
                    IconButton(onClick = { add(exists, onAddCategory, newName, addInto) }) { AddItemPageSingletons.addCategoryIcon() }
                }
                LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                    items(categories.filter { search.isBlank() || it.contains(search.trim(), true) }) { c ->
                        val picked = c.equals(category, true)
                        Text(
                            c,
                            fontWeight = if (picked) FontWeight.Bold else FontWeight.Normal,
                            color = if (picked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(6.dp))
                                .clickable { category = c }.padding(8.dp),
                        )
                    }
                }
            }
            BulkAddBody(
                features = settings,
                category = category,
                onCategoryFound = { category = it },
                onSave = { viewModel.addProducts(it) },
                branchId = branchId,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/** Add, rename, translate and delete categories. */
@Composable
private fun CategoriesDialog(
    categories: List<Pair<String, String>>,
    onAdd: (String, String) -> Unit,
    onRename: (String, String) -> Unit,
    onSetArabic: (String, String) -> Unit,
    onDelete: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val newName = remember { mutableStateOf("") }
    val addInto = remember { mutableStateOf("") }
    var renaming by remember { mutableStateOf<String?>(null) }
    var renameTo by remember { mutableStateOf("") }
    var arabicFor by remember { mutableStateOf<String?>(null) }
    var arabic by remember { mutableStateOf("") }
    val exists = categories.any { it.first.equals(CategoryPath.normalize(
        if (addInto.value.isBlank()) newName.value else addInto.value + CategoryPath.SEP + newName.value), true) }
    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Categories", "الفئات", "ক্যাটাগরি")) },
        content = {
            Column(Modifier.widthIn(min = 460.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        newName.value, { newName.value = it }, singleLine = true,
                        label = { Text(tr("New category", "فئة جديدة", "নতুন ক্যাটাগরি")) },
                        modifier = Modifier.weight(1f).onPreviewKeyEvent(CategoriesDialogAddKeyHandler(exists, onAdd, newName, addInto)),
                    )
                    Button(onClick = { add(exists, onAdd, newName, addInto) }, enabled = !exists && newName.value.isNotBlank()) {
                        Text(tr("Add", "إضافة", "যোগ"))
                    }
                }
                if (addInto.value.isNotBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(tr("Inside", "داخل", "ভিতরে") + ": " + addInto.value, color = MaterialTheme.colorScheme.primary)
                        TextButton(onClick = { addInto.value = "" }) { Text(tr("Top level", "المستوى الأعلى", "শীর্ষ স্তর")) }
                    }
                }
                if (exists) Text(tr("This category already exists", "هذه الفئة موجودة", "এই ক্যাটাগরি আছে"), color = MaterialTheme.colorScheme.error)
                Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState())) {
                    categories.forEach { (name, ar) ->
                        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                            Column(Modifier.weight(1f).clickable { addInto.value = name }.padding(6.dp)) {
                                Text(name, fontWeight = FontWeight.SemiBold)
                                if (ar.isNotBlank()) Text(ar, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                            TextButton(onClick = { renaming = name; renameTo = name }) { Text(tr("Rename", "إعادة تسمية", "নাম বদল")) }
                            TextButton(onClick = { arabicFor = name; arabic = ar }) { Text(tr("Arabic", "عربي", "আরবি")) }
                            IconButton(onClick = { onDelete(name) }) { Text("🗑") }
                        }
                    }
                }
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text(tr("Done", "تم", "সম্পন্ন")) } },
    )
    renaming?.let { old ->
        AlertDialog(
            onDismissRequest = { renaming = null },
            title = { Text(tr("Rename category", "إعادة تسمية الفئة", "ক্যাটাগরির নাম বদল")) },
            text = { OutlinedTextField(renameTo, { renameTo = it }, singleLine = true) },
            confirmButton = { Button(onClick = { onRename(old, renameTo); renaming = null }, enabled = renameTo.isNotBlank()) { Text(tr("Save", "حفظ", "সেভ")) } },
            dismissButton = { TextButton(onClick = { renaming = null }) { Text(tr("Cancel", "إلغاء", "বাতিল")) } },
        )
    }
    arabicFor?.let { c ->
        AlertDialog(
            onDismissRequest = { arabicFor = null },
            title = { Text(tr("Arabic name", "الاسم العربي", "আরবি নাম") + ": " + c) },
            text = { OutlinedTextField(arabic, { arabic = it }, singleLine = true) },
            confirmButton = { Button(onClick = { onSetArabic(c, arabic); arabicFor = null }) { Text(tr("Save", "حفظ", "সেভ")) } },
            dismissButton = { TextButton(onClick = { arabicFor = null }) { Text(tr("Cancel", "إلغاء", "বাতিল")) } },
        )
    }
}

/** Adds the typed category unless it exists or is blank, then clears the field. */
internal fun add(exists: Boolean, onAdd: (String, String) -> Unit, newName: MutableState<String>, addInto: MutableState<String>) {
    val name = newName.value.trim()
    if (exists || name.isEmpty()) return
    onAdd(name, addInto.value)
    newName.value = ""
}

/** One row of the bulk grid. */
@Composable
internal fun BulkRowUi(
    index: Int,
    row: BulkRow,
    isDup: Boolean,
    features: PosSettings,
    category: String,
    onCategoryFound: (String) -> Unit,
    currency: String,
    onRemove: () -> Unit,
    rows: SnapshotStateList<BulkRow>,
) {
    LaunchedEffect(row, row.barcode) { barcodeLookupEffect(row, features, category, onCategoryFound) }
    LaunchedEffect(row, row.name) { nameTranslationEffect(features, row) }
    val bad = MaterialTheme.colorScheme.error
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("${index + 1}", modifier = Modifier.width(24.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        OutlinedTextField(
            value = row.barcode,
            onValueChange = BarcodeWhitespaceFilter(row),
            singleLine = true,
            isError = isDup,
            trailingIcon = {
                when {
                    row.looking -> CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                    row.found == true -> Text("✓", color = Color(0xFF16A34A))
                    else -> BarcodeIconButton(row, rows)
                }
            },
            modifier = Modifier.weight(1.3f),
        )
        OutlinedTextField(row.name, RowNameSetter(row), singleLine = true, modifier = Modifier.weight(1.6f),
            isError = row.started && row.name.isBlank())
        if (features.fieldArabicName) {
            OutlinedTextField(row.nameAr, ArabicNameSetter(row), singleLine = true, modifier = Modifier.weight(1.4f))
        }
        if (features.fieldCostPrice) {
            OutlinedTextField(row.cost, BulkRowCostSetter(row), singleLine = true, modifier = Modifier.weight(0.8f),
                isError = !row.costOk, placeholder = { Text(currency, color = MaterialTheme.colorScheme.onSurfaceVariant) })
        }
        OutlinedTextField(row.price, BulkRowPriceSetter(row), singleLine = true, isError = row.started && !row.priceOk,
            modifier = Modifier.weight(0.8f).onFocusGained(BulkRowAddIfLast(index, rows)))
        OutlinedTextField(row.stock, BulkRowStockSetter(row), singleLine = true, isError = !row.stockOk,
            modifier = Modifier.weight(0.6f))
        IconButton(onClick = onRemove, modifier = Modifier.width(32.dp).skipFocus()) { Text("✕", color = bad) }
    }
}

private fun Modifier.onFocusGained(action: () -> Unit): Modifier =
    this.then(Modifier.onFocusChanged { if (it.isFocused) action() })

/** A product photo, clipped square; nothing while it cannot be read. */
@Composable
fun ProductThumbnail(path: String?, size: Dp) {
    val bitmap = remember(path) { runCatching { ProductImages.load(path)?.toComposeImageBitmap() }.getOrNull() }
    if (bitmap != null) {
        Image(bitmap, null, Modifier.size(size).clip(RoundedCornerShape(8.dp)), contentScale = ContentScale.Crop)
    }
}

/** A red chip for an expired item, amber for one expiring within 30 days; nothing otherwise. */
@Composable
fun ExpiryBadge(expiryDate: String) {
    val days = ProductDates.daysToExpiry(expiryDate) ?: return
    val (text, color) = when {
        ProductDates.isExpired(expiryDate) -> tr("Expired", "منتهي", "মেয়াদোত্তীর্ণ") to Color(0xFFDC2626)
        ProductDates.isExpiringSoon(expiryDate) -> tr("$days days left", "باقي $days يوم", "$days দিন বাকি") to Color(0xFFD97706)
        else -> return
    }
    Surface(shape = RoundedCornerShape(8.dp), color = color.copy(alpha = 0.14f)) {
        Text(text, color = color, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1,
            modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp))
    }
}

@Composable
fun EditIcon() {
    Icon(Icons.Default.Edit, tr("Edit", "تعديل", "সম্পাদনা"))
}

/** Parks the product's deletion in [pendingAdminDelete]; the tab asks before running it. */
internal fun confirmDelete(
    language: AppLanguage,
    product: Product,
    onDeleteProduct: (Long) -> Unit,
    pendingAdminDelete: MutableState<Pair<String, () -> Unit>?>,
) {
    pendingAdminDelete.value = tr(language, "Delete ${product.name}?", "حذف ${product.name}؟", "${product.name} মুছবেন?") to
        { onDeleteProduct(product.id) }
}

/** The product's stock at [place]; without branches the product's own quantity. */
internal fun stockHere(branches: List<Branch>, place: Long, branchStock: Map<Long, Map<Long, Int>>, product: Product): Int =
    if (branches.isEmpty()) product.stockQuantity else BranchStockCalc.stockAt(product, place, branchStock)

/** 0 = out of stock, 1 = low, 2 = enough. */
internal fun stockLevel(branches: List<Branch>, place: Long, branchStock: Map<Long, Map<Long, Int>>, product: Product): Int {
    val qty = stockHere(branches, place, branchStock, product)
    return when {
        qty <= 0 -> 0
        qty < LOW_STOCK -> 1
        else -> 2
    }
}

/** "Place: qty" for one (place id, qty) pair of the branch breakdown. */
internal fun partsTransform(placeNames: Map<Long, String>): (Pair<Long, Int>) -> CharSequence =
    { (id, qty) -> "${placeNames[id] ?: id}: $qty" }

