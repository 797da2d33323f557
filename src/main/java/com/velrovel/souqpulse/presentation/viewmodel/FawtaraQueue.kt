/*
 * Puts a finished sale or refund into the Fawtara e-invoice queue when the Fawtara setting is on.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.utils.Fawtara
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** The e-invoice (or credit note, for a refund of [refOf]) of one stored sale. */
fun fawtaraDoc(
    txId: Long,
    items: List<CartItem>,
    discount: Double,
    vat: Double,
    buyerName: String?,
    refOf: Long? = null,
    at: LocalDateTime = LocalDateTime.now(),
): Fawtara.Doc = Fawtara.Doc(
    invoiceNo = txId.toString(),
    issueDate = at.format(DateTimeFormatter.ISO_LOCAL_DATE),
    issueTime = at.format(DateTimeFormatter.ofPattern("HH:mm:ss")),
    lines = items.map { Fawtara.Line(it.product.name, it.quantity, it.unitPrice) },
    discount = discount,
    vat = vat,
    isCreditNote = refOf != null,
    refInvoiceNo = refOf?.toString().orEmpty(),
    buyerName = buyerName.orEmpty(),
)

/** Queues [doc] when Fawtara is on; a failure to write it is reported, the sale stands. */
fun PosViewModel.queueFawtara(doc: Fawtara.Doc) {
    val s = settings.value
    if (!s.fawtaraOn) return
    runCatching { Fawtara.enqueue(doc, s) }
        .onFailure { notify("Fawtara: " + (it.message ?: it.javaClass.simpleName)) }
}
