/*
 * Builds one JSON document with the store profile, branches, staff payroll, optional feature,
 * expense and chip lists and a downscaled logo, then posts it to the sync_store action on the IO
 * dispatcher. Strings pass through jsonString and amounts through num, and the result of post is
 * returned unchanged.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.Branch
import com.velrovel.souqpulse.domain.model.StaffUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Uploads the store profile, branches, staff and logo to the server.
internal suspend fun WebSyncManager.syncStore(
    branches: List<Branch>,
    staff: List<StaffUser>,
    featuresOff: List<String>? = null,
    expenseTypes: List<String>? = null,
    serviceChips: Pair<List<String>, List<String>>? = null,
    storeUid: String, timeZone: String, usedFrom: String,
    name: String, email: String, phone: String, address: String,
    crNumber: String, vatin: String,
    serverUrl: String, apiKey: String, logoPath: String
): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    // Shop logo (downscaled PNG, base64); empty when missing or too large.
    val logoB64 = runCatching {
        // A missing logo gives an empty string, and the payload still carries it as the logo
        // field.
        val src = StoreLogo.load(logoPath) ?: return@runCatching ""
        val maxDim = 400
        // The scale factor is capped at 1, so small images keep their size; a 1000x500 logo gives
        // r = 0.4 and a 400x200 result.
        val r = minOf(1.0, maxDim / maxOf(src.width, src.height).toDouble())
        // coerceAtLeast(1) stops a very thin image from rounding down to a zero-sized canvas.
        val w = (src.width * r).toInt().coerceAtLeast(1)
        val h = (src.height * r).toInt().coerceAtLeast(1)
        val out = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB)
        val g = out.createGraphics()
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.drawImage(src, 0, 0, w, h, null)
        g.dispose()
        val baos = java.io.ByteArrayOutputStream()
        javax.imageio.ImageIO.write(out, "png", baos)
        // A PNG of 250,000 bytes or more is dropped to empty, and any exception in this block also
        // ends as empty through getOrNull.
        if (baos.size() < 250_000) java.util.Base64.getEncoder().encodeToString(baos.toByteArray()) else ""
    }.getOrNull() ?: ""

    // A hash is sent only when it starts with the pbkdf2 prefix or is exactly 64 hex characters;
    // any other value goes out as an empty passwordHash.
    val branchJson = branches.joinToString(",", "[", "]") { b ->
        val pb = if (b.passwordHash.startsWith("pbkdf2$") || (b.passwordHash.length == 64 && b.passwordHash.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' })) b.passwordHash else ""
        """{"id":${b.id},"name":${jsonString(b.name)},"location":${jsonString(b.location)},"phone":${jsonString(b.phone)},"shop_name":${jsonString(b.shopName)},"cr":${jsonString(b.crNumber)},"email":${jsonString(b.email)},"passwordHash":${jsonString(pb)}}"""
    }
    // Staff payroll (salary, taken, latest 30 entries).
    val staffJson = staff.joinToString(",", "[", "]") { su ->
        val pay = runCatching { AuthManager.staffPay(su.id) }.getOrNull()
        // If the payroll lookup throws or returns null, the staff member is still sent with zero
        // salary, taken and period start and an empty entries list.
        val entriesJson = (pay?.entries ?: emptyList())
            .sortedByDescending { it.millis }.take(30)
            .joinToString(",", "[", "]") {
                """{"kind":${jsonString(it.kind)},"amount":${num(it.amount)},"ms":${it.millis},"note":${jsonString(it.note)}}"""
            }
        """{"name":${jsonString(su.name)},"role":${jsonString(su.role)},"branch":${su.branchId},"phone":${jsonString(su.phone)},"salary":${num(pay?.salary ?: 0.0)},"taken":${num(pay?.taken ?: 0.0)},"period_start_ms":${pay?.periodStartMillis ?: 0L},"entries":$entriesJson}"""
    }
    // Each optional section carries its own leading comma, so a null list leaves the key out while
    // an empty list sends an empty array.
    val featuresJson = featuresOff?.let { off ->
        "," + "\"features_off\":" + off.joinToString(",", "[", "]") { jsonString(it) }
    } ?: ""
    // Owner-managed expense types.
    val expenseJson = expenseTypes?.let { list ->
        "," + "\"expense_types\":" + list.joinToString(",", "[", "]") { jsonString(it) }
    } ?: ""
    // Service-ticket chip presets (types and received).
    val chipsJson = serviceChips?.let { (types, received) ->
        ",\"service_chips\":{\"types\":" + types.joinToString(",", "[", "]") { jsonString(it) } + ",\"received\":" + received.joinToString(",", "[", "]") { jsonString(it) } + "}"
    } ?: ""
    // The optional sections go between used_from and store, and their leading commas keep the
    // object valid.
    val payload = """{"store_uid":${jsonString(storeUid)},"app_version":${jsonString("1.9.91")},"time_zone":${jsonString(timeZone)},"used_from":${jsonString(usedFrom)}$featuresJson$expenseJson$chipsJson,"store":{"name":${jsonString(name)},"email":${jsonString(email)},"phone":${jsonString(phone)},"address":${jsonString(address)},"crNumber":${jsonString(crNumber)},"vatin":${jsonString(vatin)},"branches":$branchJson,"staff":$staffJson,"logo":${jsonString(logoB64)}}}"""
    post(serverUrl, apiKey, "sync_store", payload)
}
