/*
 * The shop network dialog: find an item at other listed shops, messages between shops, this
 * shop's listing settings and the directory of workers. Every call goes through the view model's
 * shopNetwork (panel address, key and store uid); a refusal shows the panel's message.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.presentation.viewmodel.refreshNetUnread
import com.velrovel.souqpulse.presentation.viewmodel.runWhatsAppWorker
import com.velrovel.souqpulse.presentation.viewmodel.unreadMessages
import com.velrovel.souqpulse.presentation.viewmodel.whatsAppShop
import com.velrovel.souqpulse.utils.ShopNetwork
import com.velrovel.souqpulse.utils.tr
import javax.imageio.ImageIO
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Unread messages from other shops, checked every minute while [on]; 0 when the panel cannot say. */
@Composable
fun rememberNetUnread(vm: PosViewModel, on: Boolean): State<Int> = produceState(0, vm, on) {
    // The loop runs only while on is true, so with on false no polling happens. Because
    // produceState is keyed on vm and on, flipping either one cancels this coroutine and starts a
    // new one.
    while (on) {
        // Any failure from the panel is caught and turned into 0, so an unreachable or refusing
        // panel shows no unread count instead of ending the polling loop.
        value = runCatching { vm.shopNetwork { n, u, k, id -> n.unreadMessages(u, k, id) }.messages }.getOrDefault(0)
        // The delay is 60,000 ms, so the panel is checked once a minute. Cancellation while
        // waiting here is how the loop ends when the keys change or the caller leaves composition.
        delay(60_000)
    }
}

/**
 * The dialog holds the tab index, an unread count and a draft that the Find tab hands to the
 * Messages tab. It shows one of four tab bodies below a TabRow, and passes preview key events to a
 * handler built from onDismiss.
 */
@Composable
fun ShopNetworkDialog(vm: PosViewModel, initialQuery: String = "", onDismiss: () -> Unit) {
    // Tabs are indexed 0 to 3 in the order of the TabRow. The when below sends any other value to
    // the listing tab.
    var tab by remember { mutableStateOf(0) }
    // This value only feeds the Messages tab label. It is separate from rememberNetUnread's polled
    // state.
    var unread by remember { mutableStateOf(0) }
    // A draft from the Find tab: the shop to write to and the item asked about.
    val draft = remember { mutableStateOf<Pair<ShopNetwork.Shop, String>?>(null) }
    // Keyed on tab, so the count is fetched again on every tab switch. Reading a conversation and
    // then leaving the Messages tab therefore updates the label.
    LaunchedEffect(tab) {
        // A failure becomes 0, which hides the "(n)" suffix on the Messages label.
        unread = runCatching { vm.shopNetwork { n, u, k, id -> n.refreshNetUnread(u, k, id) }.messages }.getOrDefault(0)
    }
    // It is remembered per onDismiss, so the key handler is rebuilt only when the callback itself
    // changes.
    val escape = remember(onDismiss) { ShopNetworkEscapeHandler(onDismiss) }
    CrossPlatformDialog(
        onDismissRequest = onDismiss,
        wide = true,
        modifier = Modifier.onPreviewKeyEvent(escape),
        title = { Text(tr("Shop network", "شبكة المتاجر", "দোকান নেটওয়ার্ক"), fontWeight = FontWeight.Bold) },
        content = {
            Column(Modifier.fillMaxWidth().heightIn(min = 420.dp, max = 620.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                TabRow(selectedTabIndex = tab) {
                    Tab(tab == 0, { tab = 0 }, text = { Text(tr("Find item", "ابحث عن صنف", "পণ্য খুঁজুন")) })
                    // With unread 3 the label reads "Messages (3)". With 0 it is just "Messages".
                    Tab(tab == 1, { tab = 1 }, text = {
                        Text(tr("Messages", "الرسائل", "বার্তা") + if (unread > 0) " ($unread)" else "")
                    })
                    Tab(tab == 2, { tab = 2 }, text = { Text(tr("Workers", "العمال", "কর্মী")) })
                    Tab(tab == 3, { tab = 3 }, text = { Text(tr("My listing", "إدراج متجري", "আমার তালিকা")) })
                }
                when (tab) {
                    // The shop and item are stored in draft before the switch to tab 1.
                    // MessagesTabContent is then composed fresh and reads the draft in its
                    // remember initializers on that first composition.
                    0 -> FindTabContent(vm, initialQuery) { shop, item -> draft.value = shop to item; tab = 1 }
                    // Draft is passed as the MutableState itself, so the messages tab can clear it
                    // after a send or when going back to the chat list.
                    1 -> MessagesTabContent(vm, draft)
                    2 -> WorkersTabContent(vm)
                    else -> ListingTabContent(vm)
                }
            }
        },
        dismissButton = { OutlinedButton(onClick = onDismiss, shape = RoundedCornerShape(10.dp)) { Text(tr("Close", "إغلاق", "বন্ধ")) } },
    )
}

@Composable
private fun NetNote(note: Pair<Boolean, String>?) {
    // Nothing is drawn for a null note or blank text. An ok note is green and a failed one is red.
    note?.let { (ok, text) -> if (text.isNotBlank()) Text(text, color = if (ok) DueGreen else BadRed, style = MaterialTheme.typography.bodySmall) }
}

@Composable
private fun FindTabContent(vm: PosViewModel, initialQuery: String, onMessage: (ShopNetwork.Shop, String) -> Unit) {
    val scope = rememberCoroutineScope()
    // The initialQuery is used only as the starting text. The remember has no key, so a later
    // initialQuery does not replace what the user typed.
    var query by remember { mutableStateOf(initialQuery) }
    // Null means no search has finished yet. An empty list means a search returned no shops, which
    // is the only case that shows the "No shop has this item" line.
    var results by remember { mutableStateOf<List<ShopNetwork.Shop>?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    // The listing settings are loaded once. A failure leaves null, which hides the not-listed
    // warning rather than showing it.
    val listed by produceState<ShopNetwork.Settings?>(null) { value = runCatching { vm.shopNetwork(FindTabSettingsAction()) }.getOrNull() }
    val search = {
        if (query.isNotBlank()) {
            // Busy disables the Search button until the launched search ends. Any earlier error
            // text is cleared first.
            busy = true; error = ""
            scope.launch {
                // The query is trimmed when the search is launched. On failure the previous
                // results stay on screen, and only the error text changes.
                runCatching { vm.shopNetwork(FindTabSearchAction(query.trim())) }
                    .onSuccess { results = it }.onFailure { error = it.message.orEmpty() }
                // This runs after both success and failure, so the button is always re-enabled.
                busy = false
            }
        }
    }
    // This runs once on entry. When the dialog was opened with a query, the search starts without
    // a tap.
    LaunchedEffect(Unit) { if (initialQuery.isNotBlank()) search() }
    // Compared with false rather than negated, so the warning appears only when settings loaded
    // and listing is off. It stays hidden while loading or after a failed load.
    if (listed?.on == false) {
        Text(tr("Your shop is not listed. Other shops find you only when it is turned on in \"My listing\".",
            "متجرك غير مدرج. لن تجدك المتاجر الأخرى إلا بعد تفعيله في \"إدراج متجري\".",
            "আপনার দোকান তালিকায় নেই। \"আমার তালিকা\"-তে চালু করলে অন্য দোকান আপনাকে খুঁজে পাবে।"),
            color = DueAmber, style = MaterialTheme.typography.bodySmall)
    }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(query, { query = it }, Modifier.weight(1f), singleLine = true,
            label = { Text(tr("Item name or barcode", "اسم الصنف أو الباركود", "পণ্যের নাম বা বারকোড")) })
        Button(onClick = { search() }, enabled = !busy) { Text(tr("Search", "بحث", "খুঁজুন")) }
    }
    if (busy) CircularProgressIndicator()
    if (error.isNotEmpty()) Text(error, color = BadRed)
    // The delegated state is copied to a local so the null checks below can smart-cast it.
    val found = results
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (found != null && found.isEmpty()) {
            Text(tr("No shop has this item.", "لا يوجد متجر لديه هذا الصنف.", "কোনো দোকানে এই পণ্য নেই।"))
        }
        found?.forEach { shop ->
            Surface(shape = RoundedCornerShape(10.dp), color = MaterialTheme.colorScheme.surfaceVariant, modifier = Modifier.fillMaxWidth()) {
                Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(shop.name, fontWeight = FontWeight.Bold)
                        // Blank parts are dropped before joining. With only an area it shows
                        // "area", and with both it shows "area · phone".
                        Text(listOf(shop.area, shop.phone).filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                        if (shop.items.isNotEmpty()) Text(shop.items.joinToString(", "), style = MaterialTheme.typography.bodySmall)
                    }
                    // This uses the text field's current query, which may have been edited since
                    // the search that produced these results.
                    OutlinedButton(onClick = { scope.launch { vm.whatsAppShop(shop, query.trim()) } },
                        content = WorkersTabSlots.whatsAppButtonContent)
                    OutlinedButton(onClick = { onMessage(shop, query.trim()) }, modifier = Modifier.padding(start = 6.dp)) {
                        Text(tr("Message", "رسالة", "বার্তা"))
                    }
                }
            }
        }
    }
}

@Composable
private fun MessagesTabContent(vm: PosViewModel, draft: MutableState<Pair<ShopNetwork.Shop, String>?>) {
    val scope = rememberCoroutineScope()
    var chats by remember { mutableStateOf<List<ShopNetwork.Chat>>(emptyList()) }
    // The conversation opens straight away when the dialog arrived here from a Find tab draft.
    // Otherwise the chat list is shown.
    var open by remember { mutableStateOf<ShopNetwork.Shop?>(draft.value?.first) }
    // The drafted item becomes a starter question with "?" appended, so item "Rice" gives the body
    // "Rice?". A blank or missing item gives an empty body.
    val body = remember { mutableStateOf(draft.value?.second?.takeIf { it.isNotBlank() }?.let { "$it?" }.orEmpty()) }
    // This is kept as a MutableState because shopPickerSearch reads and trims its value itself.
    val pickQuery = remember { mutableStateOf("") }
    var picked by remember { mutableStateOf<List<ShopNetwork.Shop>>(emptyList()) }
    var note by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Each reload replaces the whole chat list. On failure the old list stays and a red note shows
    // the panel's message.
    val reload = {
        scope.launch {
            runCatching { vm.shopNetwork(MessagesTabChatsAction()) }
                .onSuccess { chats = it }.onFailure { note = false to it.message.orEmpty() }
        }
    }
    // The chat list is loaded once when the tab is entered. Sends and the back button call reload
    // again.
    LaunchedEffect(Unit) { reload() }
    // The delegated open state is copied to a local so the else branch can use it as a non-null
    // shop.
    val shop = open
    if (shop == null) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(pickQuery.value, { pickQuery.value = it }, Modifier.weight(1f), singleLine = true,
                label = { Text(tr("Write to a shop (name or area)", "راسل متجراً (الاسم أو المنطقة)", "দোকানকে লিখুন (নাম বা এলাকা)")) })
            OutlinedButton(onClick = {
                scope.launch {
                    // There is no blank check here, so an empty picker field is sent to the
                    // directory search as an empty string after trimming.
                    runCatching { vm.shopNetwork { n, u, k, id -> shopPickerSearch(n, u, k, id, pickQuery) } }
                        .onSuccess { picked = it }.onFailure { note = false to it.message.orEmpty() }
                }
            }) { Text(tr("Find", "بحث", "খুঁজুন")) }
        }
        // Tapping a found shop opens its conversation, which may still be empty. Its messages come
        // only from chats, matched by uid.
        picked.forEach { s ->
            Text("${s.name}  ${s.area}", Modifier.fillMaxWidth().clickable { open = s }.padding(6.dp), color = MaterialTheme.colorScheme.primary)
        }
        HorizontalDivider()
        if (chats.isEmpty()) Text(tr("No messages yet.", "لا توجد رسائل بعد.", "এখনও কোনো বার্তা নেই।"))
        Column(Modifier.verticalScroll(rememberScrollState())) {
            chats.forEach { c ->
                Row(Modifier.fillMaxWidth().clickable { open = c.shop }.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        // Chats with unread messages are drawn bold, and the preview shows only
                        // the last message's body on one line.
                        Text(c.shop.name, fontWeight = if (c.unread > 0) FontWeight.Bold else FontWeight.Normal)
                        c.messages.lastOrNull()?.let { Text(it.body, maxLines = 1, style = MaterialTheme.typography.bodySmall) }
                    }
                    if (c.unread > 0) Text("${c.unread}", color = NetOrange, fontWeight = FontWeight.Bold)
                }
            }
        }
    } else {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Going back clears both the open shop and the draft, so the drafted item is not
            // attached to later messages. It then reloads so new messages and read states appear.
            TextButtonLike(tr("← All chats", "← كل المحادثات", "← সব চ্যাট")) { open = null; draft.value = null; reload() }
            Text(shop.name, fontWeight = FontWeight.Bold, modifier = Modifier.padding(start = 8.dp))
        }
        Column(Modifier.heightIn(max = 380.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The thread is looked up in chats by shop uid. If there is no chat with this shop
            // yet, nothing is listed until a send and a reload add one.
            chats.firstOrNull { it.shop.uid == shop.uid }?.messages?.forEach { m ->
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = if (m.mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                    modifier = Modifier.fillMaxWidth(0.8f).align(if (m.mine) Alignment.End else Alignment.Start),
                ) {
                    Column(Modifier.padding(8.dp)) {
                        if (m.item.isNotBlank()) Text(m.item, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                        Text(m.body)
                        Text("${m.sender}  ${m.at}", style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(body.value, { body.value = it }, Modifier.weight(1f),
                label = { Text(tr("Message", "الرسالة", "বার্তা")) })
            // Sending is blocked while a send is in flight or the trimmed-to-be body is blank.
            Button(enabled = !busy && body.value.isNotBlank(), onClick = {
                busy = true
                scope.launch {
                    // The drafted item travels with the message, or an empty string when there is
                    // no draft.
                    runCatching { vm.shopNetwork { n, u, k, id -> sendShopMessage(n, u, k, id, shop, body.value.trim(), draft.value?.second.orEmpty(), vm) } }
                        .onSuccess { body.value = ""; draft.value = null; note = null; reload() }
                        .onFailure { note = false to it.message.orEmpty() }
                    // Busy is reset after success or failure alike, so Send is enabled again
                    // either way.
                    busy = false
                }
            }) { Text(tr("Send", "إرسال", "পাঠান")) }
        }
    }
    // The note sits below both the list and the conversation, so errors from picking, loading or
    // sending show in either mode.
    NetNote(note)
}

@Composable
private fun TextButtonLike(label: String, onClick: () -> Unit) {
    // The fully qualified name calls the Material 3 TextButton without importing it into this
    // file.
    androidx.compose.material3.TextButton(onClick = onClick) { Text(label) }
}

@Composable
private fun WorkersTabContent(vm: PosViewModel) {
    val scope = rememberCoroutineScope()
    // Null means the categories and workers are still loading or failed to load.
    var data by remember { mutableStateOf<Pair<List<ShopNetwork.WorkerCategory>, List<ShopNetwork.Worker>>?>(null) }
    var error by remember { mutableStateOf("") }
    // An empty string for category or area means that filter is off.
    var category by remember { mutableStateOf("") }
    var area by remember { mutableStateOf("") }
    LaunchedEffect(Unit) {
        runCatching { vm.shopNetwork { n, u, k, id -> loadWorkers(n, u, k, id) } }
            .onSuccess { data = it }.onFailure { error = it.message.orEmpty() }
    }
    if (error.isNotEmpty()) Text(error, color = BadRed)
    // While data is null the tab stops composing here. A spinner is shown only if there is no
    // error, so a failed load shows just the error text.
    val (categories, workers) = data ?: run { if (error.isEmpty()) CircularProgressIndicator(); return }
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FilterChip(category.isEmpty(), { category = "" }, label = { Text(tr("All", "الكل", "সব")) })
        categories.forEach { c -> FilterChip(category == c.key, { category = c.key }, label = { Text(c.name) }) }
    }
    // Areas come from the workers themselves, with blanks removed, duplicates merged and the
    // result sorted. For example, B, A, blank and B give A and B.
    val areas = workers.map { it.area }.filter { it.isNotBlank() }.distinct().sorted()
    // The area chip row is hidden when no worker has an area.
    if (areas.isNotEmpty()) Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FilterChip(area.isEmpty(), { area = "" }, label = WorkersTabSlots.allAreasLabel)
        areas.forEach { a -> FilterChip(area == a, { area = a }, label = { Text(a) }) }
    }
    // Both filters must pass. Category "x" with area "" keeps every worker in x, whatever their
    // area.
    val shown = workers.filter { (category.isEmpty() || it.category == category) && (area.isEmpty() || it.area == area) }
    if (shown.isEmpty()) Text(tr("No workers listed.", "لا يوجد عمال مدرجون.", "কোনো কর্মী তালিকায় নেই।"))
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        shown.forEach { w ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Keyed on w.id, so each worker's photo is fetched once per composition of its
                // row.
                val photo by produceState<androidx.compose.ui.graphics.ImageBitmap?>(null, w.id) {
                    // A failed fetch gives null. ImageIO.read also returns null for bytes it has
                    // no reader for, and in either case no image is drawn.
                    value = runCatching { vm.shopNetwork { n, u, k, id -> loadWorkerPhoto(n, u, k, id, w) } }.getOrNull()
                        ?.let { runCatching { ImageIO.read(it.inputStream())?.toComposeImageBitmap() }.getOrNull() }
                }
                photo?.let { Image(it, null, Modifier.size(48.dp)) }
                Column(Modifier.weight(1f).padding(start = 8.dp)) {
                    Text(w.name, fontWeight = FontWeight.Bold)
                    // The category key is shown as its display name when a matching category
                    // exists. Otherwise the raw key is shown.
                    Text(listOf(categories.firstOrNull { it.key == w.category }?.name ?: w.category, w.area, w.phone)
                        .filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall)
                    if (w.note.isNotBlank()) Text(w.note, style = MaterialTheme.typography.bodySmall)
                }
                // The category's display name is passed along, or an empty string when the
                // worker's key matches no category.
                OutlinedButton(onClick = {
                    scope.launch { vm.runWhatsAppWorker(w, categories.firstOrNull { it.key == w.category }?.name.orEmpty()) }
                }, content = WorkersTabSlots.whatsAppButtonContent)
            }
        }
    }
}

@Composable
private fun ListingTabContent(vm: PosViewModel) {
    val scope = rememberCoroutineScope()
    // These states are kept as MutableState objects because the save step receives and updates
    // them directly.
    val on = remember { mutableStateOf(false) }
    val area = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    // Busy starts true, so Save stays disabled until the stored settings have been loaded into the
    // fields.
    val busy = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        runCatching { vm.shopNetwork(SettingsTabLoadAction()) }
            .onSuccess { on.value = it.on; area.value = it.area; phone.value = it.phone }
            .onFailure { message.value = false to it.message.orEmpty() }
        // Busy is cleared after a failed load too, so the user can still save the fields as they
        // are.
        busy.value = false
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Switch(on.value, { on.value = it })
        Text(tr("List my shop so other shops can find my items", "أدرج متجري ليجد الآخرون أصنافي", "আমার দোকান তালিকায় রাখুন যাতে অন্যরা পণ্য খুঁজে পায়"),
            Modifier.padding(start = 8.dp))
    }
    OutlinedTextField(area.value, { area.value = it }, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(tr("Area", "المنطقة", "এলাকা")) })
    OutlinedTextField(phone.value, { phone.value = it }, Modifier.fillMaxWidth(), singleLine = true,
        label = { Text(tr("Phone shown to other shops", "الهاتف الظاهر للمتاجر", "অন্য দোকানকে দেখানো ফোন")) })
    // Busy is set before launching and handed to SettingsTabSaveLaunch with the fields. This block
    // never clears it itself.
    Button(enabled = !busy.value, onClick = {
        busy.value = true
        scope.launch { SettingsTabSaveLaunch(vm, on, area, phone, message, busy)(this) }
    }) { Text(tr("Save", "حفظ", "সেভ")) }
    // The load or save result note is shown under the Save button.
    NetNote(message.value)
}
