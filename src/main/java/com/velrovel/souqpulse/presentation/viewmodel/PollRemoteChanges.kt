/*
 * Takes the changes the panel holds for this shop (from the panel, the phone companion and the
 * web order page), applies each by its kind and acknowledges them. A change that cannot be applied
 * goes to the failed-changes log and is acknowledged as well, so the panel stops sending it.
 */
package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.OrderSound
import com.velrovel.souqpulse.utils.RemoteChanges
import com.velrovel.souqpulse.utils.RentOps
import com.velrovel.souqpulse.utils.ServiceJobStore
import com.velrovel.souqpulse.utils.UsedBuyStore
import com.velrovel.souqpulse.utils.WebOrderStore
import java.io.ByteArrayInputStream
import java.awt.image.BufferedImage
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONObject

/** Polls, applies and acknowledges the shop's remote changes; returns how many were handled. */
internal suspend fun PosViewModel.pollRemoteChanges(uid: String, s: PosSettings): Int {
    val url = panelUrl(s)
    val changes = RemoteChanges.poll(url, s.cPanelSecretKey, uid)
    if (changes.isEmpty()) return 0
    var orders = 0
    for (c in changes) {
        try {
            val p = JSONObject(c.payload)
            when (c.kind) {
                in RentOps.KINDS -> check(applyRentChange(c, p)) { "rental change not applied" }
                "service_edit", "service_delete" -> checkNotNull(updateServiceJobFromChange(c, p)) { "no service job ${p.optString("number")}" }
                "service_status" -> markReadyServiceJob(p)
                "repair_job" -> if (findRemoteRepairJob(c) == null)
                    repairJobFromPhone(p, c, p.texts("accessories"), p.texts("photos").mapNotNull { picture(it)?.let(ServiceJobStore::savePhoto) })
                "used_buy" -> if (!hasRemoteUsedBuy(c)) {
                    val items = p.optJSONArray("items")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) }.map(UsedBuyStore::itemFromJson) }.orEmpty()
                    require(items.isNotEmpty()) { "used buy without items" }
                    val saved = { b64: String -> picture(b64)?.let(UsedBuyStore::saveIdImage).orEmpty() }
                    usedBuyFromPhone(p, c, saved(p.optString("id_front")), saved(p.optString("id_back")), items,
                        saved(p.optString("signature")), p.texts("item_photos").map(saved).filter { it.isNotBlank() })
                }
                "supplier_payment" -> {
                    val company = p.optString("company").ifBlank { findPurchaseByPayload(p)?.supplierCompany.orEmpty() }
                    val amount = CurrencyUtils.round3(p.optDouble("amount", 0.0))
                    require(company.isNotBlank() && amount > 0.0) { "supplier payment without supplier or amount" }
                    val from = p.optString("from").ifBlank { "CASH" }
                    addSupplierPhonePayment(company, amount, from, p)
                    if (from == "CASH") supplierCashOut(amount, "Supplier payment: ${company.trim()} · ${p.optString("note").ifBlank { "phone" }}")
                }
                "web_order" -> {
                    val order = WebOrderStore.fromPayload(c.ref, p)
                    require(order.items.isNotEmpty()) { "web order without items" }
                    if (addWebOrder(order)) orders++
                }
                "login_reset" -> check(applyLoginReset(p)) { "no usable login hash" }
                else -> throw IllegalArgumentException("unknown change kind")
            }
        } catch (e: Exception) {
            logFailedChange(c, e)
        }
    }
    RemoteChanges.ack(url, s.cPanelSecretKey, uid, changes.map { it.id })
    _serviceJobs.value = loadServiceJobs()
    if (orders > 0) {
        OrderSound.play()
        notify(t("New web order", "طلب جديد عبر الإنترنت", "নতুন ওয়েব অর্ডার") + if (orders > 1) " ($orders)" else "")
    }
    return changes.size
}

/** The non-blank strings of a JSON array field. */
private fun JSONObject.texts(key: String): List<String> =
    optJSONArray(key)?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() } }.orEmpty()

/** A picture sent as base64 (a data: URL prefix is allowed); null when blank or unreadable. */
private fun picture(b64: String): BufferedImage? = if (b64.isBlank()) null else
    runCatching { ImageIO.read(ByteArrayInputStream(Base64.getMimeDecoder().decode(b64.substringAfter("base64,")))) }.getOrNull()
