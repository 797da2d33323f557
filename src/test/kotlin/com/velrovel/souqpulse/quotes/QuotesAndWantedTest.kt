/*
 * Drives the quotation and wanted-list flows through the same helpers the screens call, against a
 * TestShop built in a JUnit temp directory, then reads back what was saved and compares it with
 * what was built. The quotation test scans codes through quotationTabSubmitScan into a state list,
 * adds a line by hand, saves through vm.saveQuotation and reloads with reloadQuotationsSaved. The
 * wanted-list test feeds submit and addByHand, then saveWantedList, WantedStore.load and textList.
 * Each test creates its products first, because both scan helpers look codes up through
 * vm.findProductByBarcodeRef.
 */
package com.velrovel.souqpulse.quotes

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.focus.FocusRequester
import com.velrovel.souqpulse.TestShop
import com.velrovel.souqpulse.domain.model.Quotation
import com.velrovel.souqpulse.domain.model.QuotationLine
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.ui.components.addByHand
import com.velrovel.souqpulse.ui.components.findProductByBarcodeRef
import com.velrovel.souqpulse.ui.components.quotationTabSubmitScan
import com.velrovel.souqpulse.ui.components.reloadQuotationsSaved
import com.velrovel.souqpulse.ui.components.saveWantedList
import com.velrovel.souqpulse.ui.components.submit
import com.velrovel.souqpulse.ui.components.textList
import com.velrovel.souqpulse.utils.QuotationStore
import com.velrovel.souqpulse.utils.WantedItem
import com.velrovel.souqpulse.utils.WantedList
import com.velrovel.souqpulse.utils.WantedStore
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class QuotesAndWantedTest {

    /**
     * JUnit makes a fresh directory for each test and removes it afterwards; setUp builds the shop
     * on it.
     */
    @TempDir
    lateinit var home: File

    private lateinit var shop: TestShop
    private val vm get() = shop.vm

    @BeforeEach
    fun setUp() {
        // The lambda sets QuotationStore.dir to the File it is handed, so quotations saved here
        // land under this test's directory and reloadQuotationsSaved reads only them.
        shop = TestShop(home, quiet = false) { QuotationStore.dir = it }
    }

    @AfterEach
    fun tearDown() {
        // AfterEach runs even when the test failed, so the shop is closed after every test.
        shop.close()
    }

    @Test
    fun `a saved quotation reloads with its lines and totals`() = runBlocking {
        shop.product("6291000000011", "Tea", 1.5)
        shop.product("6291000000028", "Rice", 4.0)
        val lines = mutableStateListOf<QuotationLine>()
        val scanText = mutableStateOf("")
        val notFound = mutableStateOf("")
        val find = vm.findProductByBarcodeRef()
        // Tea is scanned twice. The second scan raises the existing line to quantity 2 instead of
        // adding a new line, which is what the assertion on back.items expects.
        for (code in listOf("6291000000011", "6291000000028", "6291000000011")) {
            scanText.value = code
            // coroutineScope does not return until every job quotationTabSubmitScan launched on it
            // has finished, so each line is in place before the next code is set.
            coroutineScope {
                quotationTabSubmitScan(this, scanText, find, { emptyList() }, lines, mutableStateOf(emptyList()), notFound, FocusRequester())
            }
        }
        // A line with no barcode skips the scan path but still counts in the totals: tea 2 × 1.5 =
        // 3.0, rice 4.0 and this 2.25 give a subtotal of 9.25.
        lines.add(QuotationLine(barcode = "", name = "Fitting", quantity = 1, unitPrice = 2.25))
        val q = Quotation(customerName = "Al Noor Co.", customerPhone = "91234567", items = lines.toList(), vatPercent = 10.0)

        // saveQuotation reports back through a callback. The deferred turns that callback into a
        // value the test can await, with a 30 s ceiling.
        val done = CompletableDeferred<Pair<Quotation, File>>()
        vm.saveQuotation(q, false) { stored, pdf -> done.complete(stored to pdf) }
        val (stored, pdf) = withTimeout(30_000) { done.await() }
        // The file passed to the callback must exist and must not be empty.
        assertTrue(pdf.isFile && pdf.length() > 0)

        val saved = mutableStateOf<List<Quotation>>(emptyList())
        reloadQuotationsSaved(saved)
        // single fails unless the directory holds exactly one saved quotation.
        val back = saved.value.single()
        assertEquals(stored.id, back.id)
        assertEquals("Al Noor Co.", back.customerName)
        assertEquals(listOf("Tea" to 2, "Rice" to 1, "Fitting" to 1), back.items.map { it.name to it.quantity })
        assertEquals(q.items, back.items)
        // VAT at 10 % of 9.25 is 0.925, and 9.25 + 0.925 = 10.175.
        assertEquals(9.25, back.subtotal)
        assertEquals(0.925, back.vat)
        assertEquals(10.175, back.total)
    }

    @Test
    fun `the saved wanted list reloads and its text list holds each item and quantity`() = runBlocking {
        shop.product("6291000000035", "Milk 1L", 0.8)
        shop.product("6291000000042", "Sugar 2kg", 1.2)
        val items = mutableStateListOf<WantedItem>()
        val status = mutableStateOf(true to "")
        val query = mutableStateOf("")
        val find = vm.findProductByBarcodeRef()
        for (code in listOf("6291000000035", "6291000000042", "6291000000042")) {
            query.value = code
            coroutineScope { submit(this, query, find, { emptyList() }, items, status, FocusRequester()) }
        }
        // A name of two spaces is refused. addByHand sets status.first to false and adds nothing,
        // so the list still holds 2 items.
        val mName = mutableStateOf("  ")
        val mQty = mutableStateOf("4")
        val mNote = mutableStateOf("")
        addByHand(mName, mQty, mNote, items, status)
        assertFalse(status.value.first)
        assertEquals(2, items.size)
        // mQty still holds "4" from the refused attempt, so the item added by hand gets quantity
        // 4.
        mName.value = "Paper cups"
        mNote.value = "small"
        addByHand(mName, mQty, mNote, items, status)

        // The three extra strings must come back from WantedStore.load as the WantedList's other
        // fields, next to the same items in the same order.
        saveWantedList(items, mutableStateOf("Gulf Foods"), mutableStateOf("96891234567"), mutableStateOf("Salim"))
        val back = WantedStore.load()
        assertEquals(WantedList(items.toList(), "Gulf Foods", "96891234567", "Salim"), back)
        // Sugar was scanned twice and so has qty 2; the item added by hand keeps its 4.
        assertEquals(listOf("Milk 1L" to 1, "Sugar 2kg" to 2, "Paper cups" to 4), back.items.map { it.name to it.qty })

        val text = textList(vm.settings.value, back.items)
        // Every item needs one text line that holds both its name and "× qty", for example "Sugar
        // 2kg" with "× 2". The whole text serves as the failure message.
        for (it in back.items) assertTrue(text.lines().any { l -> it.name in l && "× ${it.qty}" in l }, text)
    }
}
