/*
 * Turns the shop network's "pay" calls into typed results: options maps the returned JSON into the
 * nested data classes, and paypalLink and sendProof post one action each and read back a single
 * string. Missing JSON fields fall back to org.json defaults (empty string, zero, false) rather
 * than failing. jpeg produces the bytes sendProof uploads as Base64, while download and
 * openBrowser run outside the shop calls.
 */
package com.velrovel.souqpulse.utils

import java.awt.Desktop
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.Base64
import javax.imageio.ImageIO

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * Self-service subscription renewal over the shop network's "pay" calls: reads the renewal options, fetches a
 * PayPal link for a price tier, and uploads a payment screenshot as proof. Returns plain data for the caller to render.
 */
object RenewPay {
    data class Choice(val key: String, val label: String, val months: Int, val omr: Double, val paypalAmount: String)
    data class Method(val key: String, val names: Triple<String, String, String>, val number: String,
                      val holder: String, val details: String, val link: String, val qr: String)
    data class Proof(val method: String, val amount: String, val status: String, val reason: String, val at: String)
    data class Options(val plan: String, val subEnd: String, val daysLeft: Long?, val currency: String,
                       val paypal: Boolean, val support: String,
                       val choices: List<Choice>, val methods: List<Method>, val proofs: List<Proof>) {
        /**
         * Only the first proof is checked, and only an exact "pending" status counts; an empty
         * list gives false.
         */
        val waiting: Boolean get() = proofs.firstOrNull()?.status == "pending"
    }

    /** The array's object entries, skipping anything that isn't an object; empty for a missing array. */
    private fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }

    suspend fun options(url: String, key: String, uid: String): Options {
        val o = ShopNetwork.call(url, key, uid, "options", "pay")
        return Options(
            plan = o.optString("plan"), subEnd = o.optString("sub_end"),
            daysLeft = if (o.isNull("days_left")) null else o.optLong("days_left"),
            currency = o.optString("currency", "OMR"), paypal = o.optBoolean("paypal"),
            support = o.optString("support"),
            choices = objects(o.optJSONArray("choices")).map {
                // A missing "omr" becomes NaN through optDouble, while "months" falls back to 0;
                // paypal_amount is kept as the server's text.
                Choice(it.optString("key"), it.optString("label"), it.optInt("months"),
                    it.optDouble("omr"), it.optString("paypal_amount"))
            },
            methods = objects(o.optJSONArray("methods")).map {
                // The Triple holds the names in the order name, name_ar, name_bn.
                Method(it.optString("key"), Triple(it.optString("name"), it.optString("name_ar"), it.optString("name_bn")),
                    it.optString("number"), it.optString("holder"), it.optString("details"),
                    it.optString("link"), it.optString("qr"))
            },
            proofs = objects(o.optJSONArray("proofs")).map {
                Proof(it.optString("method"), it.optString("amount"), it.optString("status"),
                    it.optString("reason"), it.optString("at"))
            })
    }

    /** The PayPal link the server returns for a price tier. */
    suspend fun paypalLink(url: String, key: String, uid: String, choice: String): String =
        ShopNetwork.call(url, key, uid, "paypal", "pay") { put("choice", choice) }.optString("url")

    /** Upload the payment screenshot with its method, tier and reference; returns the server's message. */
    suspend fun sendProof(url: String, key: String, uid: String, method: String,
                          choice: String, reference: String, jpeg: ByteArray): String =
        ShopNetwork.call(url, key, uid, "proof", "pay") {
            // Each put returns the same JSONObject, so the fields chain; Base64 turns every 3
            // image bytes into 4 characters, so the request is about a third larger than the JPEG.
            put("method", method).put("choice", choice).put("reference", reference)
                .put("image", Base64.getEncoder().encodeToString(jpeg))
        }.optString("message")

    /** An image fetched on the IO dispatcher; null on any failure, a non-2xx response or a body of 3 MB and over. */
    suspend fun download(address: String): ByteArray? = withContext(Dispatchers.IO) {
        runCatching {
            // A scheme other than HTTP(S) fails this cast, and an unparsable address throws in
            // URI; runCatching turns both into null.
            val connection = URI(address).toURL().openConnection() as HttpURLConnection
            // Timeouts are in milliseconds: 8 s to connect and 15 s for each read.
            connection.connectTimeout = 8_000; connection.readTimeout = 15_000
            if (connection.responseCode !in 200..299) return@runCatching null
            // The whole body is read into memory before the size check; a body of exactly
            // 3,000,000 bytes already gives null.
            connection.inputStream.use { it.readBytes() }.takeIf { it.size < 3_000_000 }
        }.getOrNull()
    }

    /** The payment screenshot scaled to fit 1600 px and encoded as JPEG. */
    fun jpeg(image: BufferedImage): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(PhotoFiles.fit(image, 1600), "jpg", it) }.toByteArray()

    /**
     * Returns false when Desktop is unsupported or browse throws, and true once browse returns.
     */
    fun openBrowser(address: String): Boolean =
        runCatching { Desktop.getDesktop().browse(URI(address)); true }.getOrDefault(false)
}
