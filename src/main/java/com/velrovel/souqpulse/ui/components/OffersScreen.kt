/*
 * The offers area: the list of offers (OfferRowContent rows with their status tag) and the offer
 * editor. The editor picks products with a percentage off or a typed price per product, a date
 * range, poster template and size, saves through saveOffer, and shows the poster (OfferPoster) to
 * save as PNG, print on A4 or send to customers on WhatsApp.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.domain.model.Offer
import com.velrovel.souqpulse.domain.model.OfferLine
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.reloadOffers
import com.velrovel.souqpulse.presentation.viewmodel.saveOffer
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.OfferPoster
import com.velrovel.souqpulse.utils.WhatsAppSender
import com.velrovel.souqpulse.utils.tr
import java.io.File
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The offer price of [old] with [pct] percent off, to three decimals. */
fun offerPriceFor(old: Double, pct: Int): Double = CurrencyUtils.round3(old * (100 - pct) / 100.0)

/** The text of the offer status pill. */
@Composable
internal fun OfferTag(label: String, color: Color) {
    // Draws only the label text, in the status colour picked by OffersScreen.
    Text(label, color = color, fontSize = 11.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp))
}

/**
 * These labels are declared on RowScope so they can sit inside a button's content lambda; the
 * receiver is not otherwise used.
 */
@Composable
internal fun RowScope.OpenLabel() {
    Text(tr("Open", "فتح", "খুলুন"))
}

@Composable
internal fun RowScope.NewLikeLabel() {
    Text(tr("New like this", "جديد مثله", "এর মতো নতুন"))
}

@Composable
internal fun RowScope.StopLabel() {
    // Stop is drawn in BadRed, the same red used for the Dates? status.
    Text(tr("Stop", "إيقاف", "বন্ধ করুন"), color = BadRed)
}

/** The offers list; "New offer", Open and "New like this" lead to the editor. */
@Composable
fun OffersScreen(viewModel: PosViewModel, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    var offers by remember { mutableStateOf<List<Offer>>(emptyList()) }
    var editing by remember { mutableStateOf<Offer?>(null) }
    // Loads the offers on the IO dispatcher and replaces the whole list; it runs once on entry and
    // again after every save, close and stop.
    val reload: () -> Unit = { scope.launch { offers = withContext(Dispatchers.IO) { viewModel.reloadOffers() } } }
    LaunchedEffect(Unit) { reload() }

    // While an offer is being edited, the editor takes the whole screen and the list is not
    // composed at all.
    val draft = editing
    if (draft != null) {
        // After a save, editing becomes the stored offer, so the editor gets its real id and shows
        // the poster side; closing returns to the list.
        OfferEditor(viewModel, draft, onSaved = { editing = it; reload() }, onClose = { editing = null; reload() })
        return
    }
    val today = LocalDate.now()
    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(tr("Offers", "العروض", "অফার"), fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // A new offer runs for a week, from today to seven days later, with both dates in
                // LocalDate's yyyy-mm-dd text form.
                Button(onClick = {
                    editing = Offer(title = "", startDate = today.toString(), endDate = today.plusDays(7).toString(), items = emptyList())
                }) {
                    Icon(Icons.Default.Add, null)
                    Spacer(Modifier.width(4.dp))
                    Text(tr("New offer", "عرض جديد", "নতুন অফার"))
                }
                IconButton(onClick = onDismiss) { Icon(Icons.Default.Close, tr("Close", "إغلاق", "বন্ধ")) }
            }
            LazyColumn(Modifier.fillMaxSize()) {
                if (offers.isEmpty()) item {
                    Text(tr("No offers yet. Tap \"New offer\" to make one.", "لا توجد عروض بعد.", "এখনো কোনো অফার নেই। \"নতুন অফার\" চাপুন।"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.padding(vertical = 24.dp))
                }
                // Rows are keyed by offer id, so each listed offer needs a distinct id.
                items(offers, key = { it.id }) { o ->
                    val start = runCatching { LocalDate.parse(o.startDate) }.getOrNull()
                    val end = runCatching { LocalDate.parse(o.endDate) }.getOrNull()
                    // The first matching case wins: a stopped offer shows Stopped even after its
                    // end; an active offer that ended yesterday shows Ended; one starting tomorrow
                    // shows Upcoming; otherwise runsOn decides Running, and anything left, such as
                    // unreadable dates, shows Dates? in red.
                    val (label, color) = when {
                        !o.active -> tr("Stopped", "متوقف", "বন্ধ") to InvoiceSlate
                        end != null && today.isAfter(end) -> tr("Ended", "انتهى", "শেষ") to InvoiceSlate
                        start != null && today.isBefore(start) -> tr("Upcoming", "قادم", "আসছে") to CustomerIndigo
                        o.runsOn(today) -> tr("Running", "جارٍ", "চলছে") to DueGreen
                        else -> tr("Dates?", "التواريخ؟", "তারিখ?") to BadRed
                    }
                    // New like this copies the offer with id 0, active, with cleared created
                    // fields and a fresh one-week range, so saving it stores a new offer. Stop
                    // saves an inactive copy on IO and then reloads without checking what
                    // saveOffer returned. The trailing () invokes what OfferRowContent returns.
                    OfferRowContent(
                        onOpen = { editing = it },
                        offer = o,
                        onNewLike = {
                            editing = it.copy(id = 0, active = true, createdAt = "", createdBy = "",
                                startDate = today.toString(), endDate = today.plusDays(7).toString())
                        },
                        end = end,
                        today = today,
                        onStop = { stop -> scope.launch { withContext(Dispatchers.IO) { viewModel.saveOffer(stop.copy(active = false)) }; reload() } },
                        color = color,
                        label = label,
                    )()
                    HorizontalDivider()
                }
            }
        }
    }
}

/** Edits one offer; the poster side works on the saved offer. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun OfferEditor(viewModel: PosViewModel, draft: Offer, onSaved: (Offer) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    val settings by viewModel.settings.collectAsState()
    // The editable fields are keyed on draft.id: opening another offer, or the first save giving a
    // new offer its id, resets them from the draft.
    val title = remember(draft.id) { mutableStateOf(draft.title) }
    val titleAr = remember(draft.id) { mutableStateOf(draft.titleAr) }
    val start = remember(draft.id) { mutableStateOf(draft.startDate) }
    val end = remember(draft.id) { mutableStateOf(draft.endDate) }
    val template = remember(draft.id) { mutableStateOf(draft.template) }
    val size = remember(draft.id) { mutableStateOf(draft.size) }
    // pct starts at 0, which matches no chip, so no percentage is selected until one is tapped.
    val pct = remember(draft.id) { mutableStateOf(0) }
    val chosen = remember(draft.id) { mutableStateListOf<OfferLine>().apply { addAll(draft.items) } }
    // Offer prices are kept as the text being typed, per product id, and are parsed only on save;
    // saved prices are seeded with three decimals and a dot, so 2.5 becomes 2.500.
    val priceText = remember(draft.id) {
        mutableStateMapOf<Long, String>().apply { draft.items.forEach { put(it.productId, "%.3f".format(Locale.US, it.offerPrice)) } }
    }
    // query, message and sending are not keyed on draft.id, so they survive a save.
    val query = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Cache of the poster PNG written for the saved offer; a successful save and the Save PNG
    // button clear it.
    val pngFile = remember(draft.id) { mutableStateOf<File?>(null) }
    var sending by remember { mutableStateOf(false) }
    // Products load once on the IO dispatcher; until then the list is empty.
    val products by produceState(emptyList<Product>()) { value = withContext(Dispatchers.IO) { viewModel.loadOfferProducts() } }
    // Only an offer with a non-zero id counts as saved; the poster and the sending use it, never
    // the unsaved edits.
    val saved = draft.takeIf { it.id != 0L }
    // Maps product id to image URL for those products of the saved offer that have a non-blank
    // one, recomputed when the products or the saved offer change.
    val photos = remember(products, saved) {
        val ids = saved?.items?.map { it.productId }?.toSet().orEmpty()
        products.filter { it.id in ids }.mapNotNull { p -> p.imageUrl?.takeIf { it.isNotBlank() }?.let { p.id to it } }.toMap()
    }
    // The poster is rendered on Dispatchers.Default and redone when the saved offer, the settings
    // or the photos change; it stays null for an unsaved offer.
    val poster by produceState<ImageBitmap?>(null, saved, settings, photos) {
        value = saved?.let { o -> withContext(Dispatchers.Default) { RenderOfferBitmap(o, settings, photos).invoke() } }
    }
    val savedTxt = tr("Offer saved", "تم حفظ العرض", "অফার সেভ হয়েছে")
    val printTxt = tr("Sent to the printer", "أُرسل إلى الطابعة", "প্রিন্টারে পাঠানো হয়েছে")
    val pngTxt = tr("Poster saved", "تم حفظ الملصق", "পোস্টার সেভ হয়েছে")
    val failTxt = tr("Could not save", "تعذّر الحفظ", "সেভ করা যায়নি")
    val needTitle = tr("Give the offer a title", "اكتب عنواناً للعرض", "অফারের একটি নাম দিন")
    val needDates = tr("Write both dates as yyyy-mm-dd, the end not before the start", "اكتب التاريخين بصيغة سنة-شهر-يوم", "দুটো তারিখ yyyy-mm-dd আকারে লিখুন, শেষ তারিখ শুরুর আগে নয়")
    val needItems = tr("Choose at least one product", "اختر صنفاً واحداً على الأقل", "অন্তত একটি পণ্য বাছুন")
    val needPrice = tr("Check the offer prices", "تحقق من أسعار العرض", "অফারের দাম দেখুন")

    // Checks run in the order title, dates, products, prices, and the first failure shows its
    // message and saves nothing. Both dates are trimmed and parsed as yyyy-mm-dd, and an end equal
    // to the start is allowed.
    val save: () -> Unit = save@{
        val s = runCatching { LocalDate.parse(start.value.trim()) }.getOrNull()
        val e = runCatching { LocalDate.parse(end.value.trim()) }.getOrNull()
        if (title.value.isBlank()) { message.value = false to needTitle; return@save }
        if (s == null || e == null || e.isBefore(s)) { message.value = false to needDates; return@save }
        if (chosen.isEmpty()) { message.value = false to needItems; return@save }
        // A comma in a typed price becomes a dot, so 2,5 reads as 2.5; an unreadable or negative
        // price returns from the whole save from inside map, while 0 is accepted.
        val lines = chosen.map { l ->
            val p = priceText[l.productId]?.trim()?.replace(',', '.')?.toDoubleOrNull()
            if (p == null || p < 0.0) { message.value = false to needPrice; return@save }
            l.copy(offerPrice = p)
        }
        // The copy keeps the draft's id and its other fields, so an existing offer is updated in
        // place; the titles are trimmed and the dates rewritten in parsed form.
        val offer = draft.copy(
            title = title.value.trim(), titleAr = titleAr.value.trim(), startDate = s.toString(), endDate = e.toString(),
            items = lines, template = template.value, size = size.value,
        )
        // A null result from saveOffer counts as failure. On success the cached PNG is dropped so
        // the next poster file reflects the saved content, and onSaved passes the stored offer up.
        scope.launch {
            val stored = withContext(Dispatchers.IO) { viewModel.saveOffer(offer) }
            if (stored == null) message.value = false to failTxt
            else { pngFile.value = null; message.value = true to savedTxt; onSaved(stored) }
        }
    }
    // Returns the cached file, or writes one on IO and stores the result; a null result is stored
    // too, so the next call tries again. The send dialog gets this function, so repeated sends
    // reuse one file.
    val posterFile: suspend (Offer) -> File? = { o ->
        pngFile.value ?: withContext(Dispatchers.IO) { OfferPoster.save(o, settings, photos) }.also { pngFile.value = it }
    }

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The header shows the title as last saved in draft, not the text being typed.
                Text(
                    if (draft.id == 0L) tr("New offer", "عرض جديد", "নতুন অফার") else draft.title,
                    fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f),
                )
                Button(onClick = save) { Text(tr("Save offer", "حفظ العرض", "অফার সেভ")) }
                IconButton(onClick = onClose) { Icon(Icons.Default.Close, tr("Close", "إغلاق", "বন্ধ")) }
            }
            // A true flag shows the message in green, a false one in the error colour.
            message.value?.let { (ok, text) -> Text(text, color = if (ok) DueGreen else MaterialTheme.colorScheme.error) }
            Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Column(Modifier.weight(1.3f).fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        OutlinedTextField(title.value, { title.value = it }, label = { Text(tr("Title", "العنوان", "নাম")) }, singleLine = true, modifier = Modifier.weight(1f))
                        OutlinedTextField(titleAr.value, { titleAr.value = it }, label = { Text(tr("Arabic title", "العنوان بالعربية", "আরবি নাম")) }, singleLine = true, modifier = Modifier.weight(1f))
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Input is cut to ten characters, the length of yyyy-mm-dd.
                        OutlinedTextField(start.value, { start.value = it.take(10) }, label = { Text(tr("From (yyyy-mm-dd)", "من (سنة-شهر-يوم)", "শুরু (yyyy-mm-dd)")) }, singleLine = true, modifier = Modifier.weight(1f))
                        OutlinedTextField(end.value, { end.value = it.take(10) }, label = { Text(tr("Until (yyyy-mm-dd)", "حتى (سنة-شهر-يوم)", "শেষ (yyyy-mm-dd)")) }, singleLine = true, modifier = Modifier.weight(1f))
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Exactly one template chip and one size chip are selected, each the one
                        // equal to the stored value.
                        Offer.TEMPLATES.forEach { t -> FilterChip(template.value == t, { template.value = t }, label = { Text(t) }) }
                        Spacer(Modifier.width(12.dp))
                        Offer.SIZES.forEach { z -> FilterChip(size.value == z, { size.value = z }, label = { Text(z) }) }
                    }
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text(tr("Percent off", "نسبة الخصم", "ছাড় %"), modifier = Modifier.align(Alignment.CenterVertically))
                        // For example, an old price of 4.000 at 25 % gives offerPriceFor 4 × 75 /
                        // 100 = 3.000.
                        listOf(10, 15, 20, 25, 30, 50).forEach { p ->
                            FilterChip(pct.value == p, {
                                pct.value = p
                                // A chosen percentage re-prices every line already picked.
                                chosen.forEach { l -> priceText[l.productId] = "%.3f".format(Locale.US, offerPriceFor(l.oldPrice, p)) }
                            }, label = { Text("$p %") })
                        }
                    }
                    OutlinedTextField(query.value, { query.value = it }, label = { Text(tr("Find a product", "ابحث عن صنف", "পণ্য খুঁজুন")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    // An empty query shows every product; chosen products are shown whatever the
                    // query and are sorted first, and the stable sort keeps the loaded order
                    // within each group. Both names match ignoring case, while the barcode must
                    // contain the query exactly as typed.
                    val q = query.value.trim()
                    val shown = products.filter { p ->
                        q.isEmpty() || chosen.any(SameProductFilter(p)) ||
                            p.name.contains(q, true) || p.nameAr.contains(q, true) || p.barcode.contains(q)
                    }.sortedByDescending { p -> chosen.any(SameProductFilter(p)) }
                    Text("${chosen.size} " + tr("products chosen", "أصناف مختارة", "টি পণ্য বাছা হয়েছে"), fontWeight = FontWeight.SemiBold)
                    LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                        items(
                            shown.size,
                            key = OfferEditorItemKey({ (it as Product).id }, shown),
                            contentType = OfferEditorItemContentType(OfferEditorNullContentType, shown),
                        ) { i ->
                            val p = shown[i]
                            val on = chosen.any(SameProductFilter(p))
                            Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                                Checkbox(on, { ToggleProductAction(on, chosen, priceText, p, pct)() })
                                Column(Modifier.weight(1f)) {
                                    Text(p.nameEn.ifBlank { p.name }, maxLines = 1)
                                    Text(p.barcode + " · " + CurrencyUtils.formatAmount(p.price, settings.currencySymbol),
                                        fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                                // The price box appears only for chosen products and is empty when
                                // no price text exists yet.
                                if (on) OutlinedTextField(
                                    priceText[p.id].orEmpty(), PriceInputListener(priceText, p, pct),
                                    label = { Text(tr("Offer price", "سعر العرض", "অফারের দাম")) },
                                    singleLine = true, modifier = Modifier.width(150.dp),
                                )
                            }
                            HorizontalDivider()
                        }
                    }
                }
                Column(Modifier.weight(1f).fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The poster side needs a stored offer, because rendering and posterFile work
                    // from saved.
                    if (saved == null) {
                        Text(tr("Save the offer to make its poster.", "احفظ العرض لعمل الملصق.", "পোস্টার বানাতে অফারটি সেভ করুন।"),
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    } else {
                        // Nothing shows until rendering finishes, and the image is capped at 520
                        // dp high.
                        poster?.let { Image(it, tr("Poster", "الملصق", "পোস্টার"), Modifier.fillMaxWidth().heightIn(max = 520.dp)) }
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            OutlinedButton(onClick = {
                                scope.launch {
                                    // Clearing the cache first makes every press write a fresh
                                    // file; the message then gives its full path or the failure
                                    // text.
                                    pngFile.value = null
                                    val f = posterFile(saved)
                                    message.value = if (f != null) true to "$pngTxt: ${f.absolutePath}" else false to failTxt
                                }
                            }) { Text(tr("Save PNG", "حفظ PNG", "PNG সেভ")) }
                            // Printing runs in the editor's scope and reports back through
                            // message.
                            OutlinedButton(onClick = { scope.launch { PrintOfferAction(printTxt, saved, settings, photos, message)() } }) {
                                Text(tr("Print A4", "طباعة A4", "A4 প্রিন্ট"))
                            }
                            OutlinedButton(onClick = { sending = true }) { Text(tr("Send to customers", "إرسال للعملاء", "গ্রাহকদের পাঠান")) }
                        }
                    }
                }
            }
        }
    }

    // The send dialog opens only for a saved offer and closes by resetting sending.
    if (sending && saved != null) {
        OfferSendDialog(viewModel, saved, settings, posterFile) { sending = false }
    }
}

/** Sends the poster on WhatsApp to the customers of the chosen audience, one by one. */
@Composable
private fun OfferSendDialog(viewModel: PosViewModel, offer: Offer, settings: PosSettings, posterFile: suspend (Offer) -> File?, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    val uiState by viewModel.uiState.collectAsState()
    val dues by viewModel.dues.collectAsState()
    // The dialog starts with every customer as the audience.
    var audience by remember { mutableStateOf(Audience.ALL) }
    // Ids of customers already sent to, kept only while the dialog is open.
    val sent = remember { mutableStateListOf<Long>() }
    // Only the text is shown, and an empty text hides the line.
    val message = remember { mutableStateOf(false to "") }
    val pasteTxt = tr("Poster copied: paste it in WhatsApp", "نُسخ الملصق: الصقه في واتساب", "পোস্টার কপি হয়েছে: WhatsApp-এ পেস্ট করুন")
    val sendFailTxt = tr("Could not send the poster", "تعذّر إرسال الملصق", "পোস্টার পাঠানো যায়নি")
    // The caption is the title, a dot, the translated word for until and the end date as stored.
    val caption = offer.title + " · " + tr("until", "حتى", "চলবে") + " " + offer.endDate
    // The cutoff is thirty days back in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000,
    // more than an Int holds, so the product starts from the Long 30L.
    val recentFrom = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000
    // The set is remembered only on the transaction list, so the cutoff from the composition that
    // built it stays in use until the list changes; transactions without a customer id are
    // skipped.
    val recentIds = remember(uiState.transactionsList) {
        uiState.transactionsList.filter { it.timestampMillis >= recentFrom }.mapNotNull { it.customerId }.toSet()
    }
    // Customers are filtered by audience, then kept only when normalizePhone returns a number, and
    // each is paired with that normalized phone.
    val people: List<Pair<Customer, String>> = uiState.customersList.filter { c ->
        when (audience) {
            Audience.ALL -> true
            Audience.RECENT -> c.id in recentIds
            // A due counts only above 0.0005, so 0.0004 is ignored and 0.001 counts; a customer
            // with no entry in dues counts as 0.
            Audience.DUE -> (dues[c.id] ?: 0.0) > 0.0005
        }
    }.mapNotNull { c -> WhatsAppSender.normalizePhone(c.phone, settings.whatsappCountryCode)?.let { c to it } }

    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        title = { Text(tr("Send the poster", "إرسال الملصق", "পোস্টার পাঠান")) },
        scrollable = true,
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(audience == Audience.ALL, { audience = Audience.ALL }, label = { Text(tr("All", "الكل", "সবাই")) })
                    FilterChip(audience == Audience.RECENT, { audience = Audience.RECENT }, label = { Text(tr("Bought in 30 days", "اشترى خلال 30 يوماً", "৩০ দিনে কিনেছে")) })
                    FilterChip(audience == Audience.DUE, { audience = Audience.DUE }, label = { Text(tr("Owe money", "عليهم دين", "বাকি আছে")) })
                }
                if (message.value.second.isNotEmpty()) Text(message.value.second, color = DueGreen)
                if (people.isEmpty()) Text(tr("No customer with a phone number here.", "لا يوجد عميل برقم هاتف.", "এখানে ফোন নম্বরসহ কোনো গ্রাহক নেই।"),
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // A tick marks customers whose id is already in sent.
                people.forEach { (c, phone) ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(c.name, fontWeight = FontWeight.SemiBold)
                            Text(c.phone, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        if (c.id in sent) Text("✓", color = DueGreen, fontWeight = FontWeight.Bold)
                        TextButton(onClick = {
                            scope.launch {
                                // Getting the poster and sending are both wrapped in runCatching,
                                // so an exception in either shows the failure text instead of
                                // leaving the coroutine; a null file also counts as failure.
                                val f = runCatching { posterFile(offer) }.getOrNull()
                                val ok = f != null && runCatching { sendPictureAndRecord(sent, c, phone, f, caption) }.isSuccess
                                if (!ok) message.value = false to sendFailTxt
                            }
                        }) { Text(tr("Send", "إرسال", "পাঠান")) }
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                scope.launch {
                    // The copy-and-open button follows the same pattern, passing the paste hint
                    // and message to sendPasteText.
                    val f = runCatching { posterFile(offer) }.getOrNull()
                    val ok = f != null && runCatching { sendPasteText(pasteTxt, f, message) }.isSuccess
                    if (!ok) message.value = false to sendFailTxt
                }
            }) { Text(tr("Copy and open WhatsApp", "نسخ وفتح واتساب", "কপি করে WhatsApp খুলুন")) }
        },
        dismissButton = { OutlinedButton(onClick = onDismiss) { Text(tr("Close", "إغلاق", "বন্ধ")) } },
    )
}
