/*
 * Keeps a list of used-item purchases in one JSON file under a settable folder, with resized JPEG
 * copies of ID and item images in a subfolder beside it. Every public read or change takes the
 * shared lock, loads the whole file, works on the list in memory and, for changes, writes the
 * whole list back, so no state is kept between calls. Images are saved first and their returned
 * paths then stored on a buy. Deleting a buy also removes those of its files that sit inside the
 * image subfolder.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.UsedBuy
import com.velrovel.souqpulse.domain.model.UsedBuyItem
import org.json.JSONArray
import org.json.JSONObject
import java.awt.Color
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import javax.imageio.ImageIO

/**
 * Used-buys store, JSON-backed:
 *  - load() returns empty on any parse error instead of crashing.
 *  - write() goes through a tmp file and a move onto the real file.
 * ID photos are saved as resized JPEGs under .souqpulse/used_buy_ids.
 */
object UsedBuyStore {

    /**
     * Both the JSON file and the image subfolder are derived from this on every access, so
     * changing it redirects the store at once.
     */
    var dir: File = File(System.getProperty("user.home"), ".souqpulse")

    /**
     * A getter rather than a stored value, so the folder is created, if missing, before each use.
     */
    private val file: File get() {
        dir.mkdirs()
        return File(dir, "used_buys.json")
    }

    private val idDir: File get() = File(dir, "used_buy_ids").also { it.mkdirs() }
    /**
     * Held around each load, change and write sequence so that two threads cannot interleave and
     * lose one another's update.
     */
    internal val lock = Any()

    /**
     * Sorting runs on the loaded copy after the lock is released, with the highest id first.
     */
    fun getAll(): List<UsedBuy> = synchronized(lock) { load() }.sortedByDescending { it.id }

    fun add(buy: UsedBuy): UsedBuy = synchronized(lock) {
        val all = load()
        // Any id on the incoming buy is replaced by ShopIds.next over the stored ids, and a blank
        // createdAt becomes the current timestamp; the returned copy carries both.
        val saved = buy.copy(
            id = ShopIds.next(all.map { it.id }),
            createdAt = buy.createdAt.ifBlank { CurrencyUtils.nowTimestamp() },
        )
        write(all + saved)
        saved
    }

    fun update(buy: UsedBuy): Boolean = synchronized(lock) {
        val all = load()
        // An unknown id writes nothing and reports false.
        if (all.none { it.id == buy.id }) return@synchronized false
        // Replacing in place keeps the stored order.
        write(all.map { if (it.id == buy.id) buy else it })
        true
    }

    /** Whether a buy with this remote number is already stored. */
    fun hasRemote(remoteNumber: String): Boolean =
        synchronized(lock) { load().any { it.remoteNumber == remoteNumber } }

    /**
     * An unknown id still rewrites the file, unchanged.
     */
    fun delete(id: Long) = synchronized(lock) {
        val all = load()
        all.filter { it.id == id }.forEach { b ->
            (listOf(b.idFrontPath, b.idBackPath, b.signaturePath) + b.itemPhotos).forEach {
                // Only paths inside the image subfolder are removed, so files elsewhere are left
                // alone, and a blank path never matches the prefix.
                if (it.startsWith(idDir.absolutePath)) File(it).delete()
            }
        }
        write(all.filter { it.id != id })
    }

    /** Copy a picked ID image in as a resized JPEG; returns the stored path. */
    fun importIdImage(source: File): String? = try {
        // ImageIO.read gives null for a format it cannot read, which returns null without saving
        // anything.
        ImageIO.read(source)?.let { saveIdImage(it) }
    } catch (e: Exception) { e.printStackTrace(); null }

    /** Resized JPEG save; returns the stored path, or null on failure. */
    fun saveIdImage(image: BufferedImage): String? = try {
        val max = 1600
        // The longer side is capped at 1600 and images are never enlarged: 4000×3000 gives scale
        // 0.4 and 1600×1200, while 800×600 stays as it is.
        val scale = minOf(1.0, max.toDouble() / maxOf(image.width, image.height))
        // Keeps extreme shapes valid: 4000×1 scales to 1600×0, which becomes 1600×1.
        val w = (image.width * scale).toInt().coerceAtLeast(1)
        val h = (image.height * scale).toInt().coerceAtLeast(1)
        // JPEG has no alpha, so the image is drawn onto RGB over white and transparent areas come
        // out white.
        val flat = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = flat.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC)
        g.color = Color.WHITE
        g.fillRect(0, 0, w, h)
        g.drawImage(image, 0, 0, w, h, null)
        g.dispose()
        // The random suffix keeps two saves in the same millisecond from sharing a name.
        val out = File(idDir, "id_${System.currentTimeMillis()}_${(1000..9999).random()}.jpg")
        out.writeBytes(PdfUtils.encodeJpeg(flat, 0.9f))
        out.absolutePath
    } catch (e: Exception) { e.printStackTrace(); null }

    /** Write via tmp file + move onto the real file. */
    private fun write(list: List<UsedBuy>) {
        val arr = JSONArray()
        list.forEach { arr.put(toJson(it)) }
        // The temp file sits in the same folder as the target, so the move stays on one file
        // system.
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(arr.toString(2), Charsets.UTF_8)
        // If writing throws, the real file is left as it was, and the exception reaches the
        // calling add, update or delete.
        Files.move(
            tmp.toPath(), file.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    private fun load(): List<UsedBuy> {
        val f = file
        // A missing or zero-length file counts as no buys.
        if (!f.exists() || f.length() == 0L) return emptyList()
        return try {
            val arr = JSONArray(f.readText(Charsets.UTF_8))
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let(::fromJson) }
        } catch (e: Exception) {
            e.printStackTrace()
            // An unreadable file is copied aside, once per version, so a later write cannot lose it.
            keepCopy(f)
            emptyList()
        }
    }

    /**
     * Key names must match fromJson and itemFromJson, or saved fields will read back as defaults.
     */
    internal fun toJson(b: UsedBuy): JSONObject = JSONObject()
        .put("id", b.id).put("createdAt", b.createdAt)
        .put("sellerName", b.sellerName).put("sellerPhone", b.sellerPhone)
        .put("idType", b.idType).put("idNumber", b.idNumber)
        .put("nationality", b.nationality).put("address", b.address)
        .put("idFrontPath", b.idFrontPath).put("idBackPath", b.idBackPath)
        .put("note", b.note).put("paidFromCash", b.paidFromCash)
        .put("boughtBy", b.boughtBy).put("remoteNumber", b.remoteNumber)
        .put("signaturePath", b.signaturePath).put("payWay", b.payWay)
        .put("returnedAt", b.returnedAt)
        .put("itemPhotos", JSONArray(b.itemPhotos))
        .put("items", JSONArray().also { arr ->
            b.items.forEach { i ->
                arr.put(JSONObject()
                    .put("name", i.name).put("serial", i.serial)
                    .put("condition", i.condition).put("quantity", i.quantity)
                    .put("price", i.price).put("sellPrice", i.sellPrice)
                    .put("toStock", i.toStock).put("barcode", i.barcode))
            }
        })

    internal fun fromJson(o: JSONObject): UsedBuy {
        // Blank photo entries are dropped.
        val photos = o.optJSONArray("itemPhotos")?.let { arr ->
            (0 until arr.length()).map { arr.optString(it) }.filter { it.isNotBlank() }
        } ?: emptyList()
        val items = o.optJSONArray("items")?.let { arr ->
            (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map(::itemFromJson)
        } ?: emptyList()
        // Missing keys fall back to defaults: id 0, idType "Civil ID", paidFromCash true, and
        // empty strings elsewhere.
        return UsedBuy(
            id = o.optLong("id"),
            createdAt = o.optString("createdAt"),
            sellerName = o.optString("sellerName"),
            sellerPhone = o.optString("sellerPhone"),
            idType = o.optString("idType", "Civil ID"),
            idNumber = o.optString("idNumber"),
            nationality = o.optString("nationality"),
            address = o.optString("address"),
            idFrontPath = o.optString("idFrontPath"),
            idBackPath = o.optString("idBackPath"),
            items = items,
            note = o.optString("note"),
            paidFromCash = o.optBoolean("paidFromCash", true),
            boughtBy = o.optString("boughtBy"),
            remoteNumber = o.optString("remoteNumber"),
            signaturePath = o.optString("signaturePath"),
            itemPhotos = photos,
            payWay = o.optString("payWay"),
            returnedAt = o.optString("returnedAt"),
        )
    }

    /**
     * sellPrice and toStock fall back to snake_case keys when the camelCase ones are absent, and
     * quantity defaults to 1.
     */
    fun itemFromJson(i: JSONObject): UsedBuyItem = UsedBuyItem(
        name = i.optString("name"),
        serial = i.optString("serial"),
        condition = i.optString("condition"),
        quantity = i.optInt("quantity", 1),
        price = i.optDouble("price", 0.0),
        sellPrice = i.optDouble("sellPrice", i.optDouble("sell_price", 0.0)),
        toStock = i.optBoolean("toStock", i.optBoolean("to_stock", false)),
        barcode = i.optString("barcode"),
    )
}
