/*
 * Keeps repair jobs as one JSON array in a file under `dir`, and their photos as JPEG files in a
 * subfolder. Every list operation takes `lock`, loads the whole file, changes the list in memory
 * and rewrites it in full. Jobs refer to photos by absolute path. Update and delete remove photo
 * files a job no longer references.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.RepairJob
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

object ServiceJobStore {

    /**
     * Mutable, and `file` and `photoDir` are getters, so changing `dir` redirects every later
     * call.
     */
    var dir: File = File(System.getProperty("user.home"), ".souqpulse")

    private val file get() = File(dir.apply { mkdirs() }, "service_jobs.json")

    private val photoDir: File get() = File(dir, "service_photos").apply { mkdirs() }

    /**
     * Internal, so other code in the module can synchronize on the same monitor as this store.
     */
    internal val lock = Any()

    const val MAX_PHOTOS = 6

    /**
     * Sorting runs outside the lock on a freshly loaded list, highest id first.
     */
    fun getAll(): List<RepairJob> = synchronized(lock) {
        load()
    }.sortedByDescending { it.id }

    /**
     * The incoming id is ignored; a new one comes from `ShopIds.next` over the existing ids, and a
     * blank `createdAt` is filled with the current timestamp.
     */
    fun add(job: RepairJob): RepairJob = synchronized(lock) {
        val all = load()
        val saved = job.copy(
            id = ShopIds.next(all.map { it.id }),
            createdAt = job.createdAt.ifBlank { CurrencyUtils.nowTimestamp() }
        )
        write(all + saved)
        saved
    }

    fun update(job: RepairJob): RepairJob = synchronized(lock) {
        val all = load()
        // Photos on the stored copy but missing from the incoming job are deleted before the
        // write. If no job has this id, nothing is deleted, the list is written back unchanged and
        // the job is still returned.
        all.firstOrNull { it.id == job.id }?.photos
            ?.filterNot { it in job.photos }?.let { deletePhotos(it) }
        write(all.map { if (it.id == job.id) job else it })
        job
    }

    fun delete(id: Long) = synchronized(lock) {
        val all = load()
        // Every entry with this id loses its photos, so duplicates are cleaned as well.
        all.filter { it.id == id }.forEach { deletePhotos(it.photos) }
        write(all.filterNot { it.id == id })
    }

    fun findRemote(remoteNumber: String): RepairJob? = synchronized(lock) {
        load().firstOrNull { it.remoteNumber == remoteNumber }
    }

    /**
     * An unreadable format gives null from `ImageIO.read`, and so a null result. Exceptions are
     * printed and also give null.
     */
    fun importPhoto(source: File): String? = try {
        ImageIO.read(source)?.let { savePhoto(it) }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    fun savePhoto(image: BufferedImage): String? = try {
        // The millisecond time plus a random four-digit number keeps names distinct when several
        // photos are saved at once.
        val target = File(photoDir, "job_${System.currentTimeMillis()}_${(1000..9999).random()}.jpg")
        target.writeBytes(PdfUtils.encodeJpeg(PhotoFiles.fit(image, 1600), 0.88f))
        target.absolutePath
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }

    fun deletePhotos(paths: List<String>) {
        // This is a plain string-prefix test, so only files under this store's photo folder are
        // removed.
        paths.filter { it.startsWith(photoDir.absolutePath) }
            .forEach { File(it).delete() }
    }

    private fun write(list: List<RepairJob>) {
        val arr = JSONArray()
        list.forEach { arr.put(toJson(it)) }
        // Write to a temp file first, then move it over the real one
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(arr.toString(2), Charsets.UTF_8)
        // The full list is written to a sibling temp file first. `REPLACE_EXISTING` then moves it
        // over the old file.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    private fun load(): List<RepairJob> {
        val f = file
        // A missing or zero-length file, or a parse error (which is printed), both yield an empty
        // list.
        if (!f.exists() || f.length() == 0L) return emptyList()
        return try {
            val arr = JSONArray(f.readText(Charsets.UTF_8))
            (0 until arr.length()).mapNotNull { i -> arr.optJSONObject(i)?.let { fromJson(it) } }
        } catch (e: Exception) {
            e.printStackTrace()
            // The unreadable file is copied aside so a later write does not destroy its contents.
            runCatching { f.copyTo(File(f.parentFile, f.name + ".bad"), overwrite = true) }
            emptyList()
        }
    }

    internal fun toJson(j: RepairJob): JSONObject = JSONObject()
        .put("id", j.id)
        .put("createdAt", j.createdAt)
        .put("customerName", j.customerName)
        .put("customerPhone", j.customerPhone)
        .put("device", j.device)
        .put("problem", j.problem)
        .put("service", j.service)
        .put("estimate", j.estimate)
        .put("note", j.note)
        .put("status", j.status)
        .put("receivedBy", j.receivedBy)
        .put("readyAt", j.readyAt)
        .put("deliveredAt", j.deliveredAt)
        .put("finalCharge", j.finalCharge)
        .put("cost", j.cost)
        .put("accessories", JSONArray(j.accessories))
        .put("photos", JSONArray(j.photos))
        .put("remoteNumber", j.remoteNumber)
        .put("dueAt", j.dueAt)
        .put("quick", j.quick)
        .put("invoiceId", j.invoiceId)

    /**
     * Absent fields fall back to empty strings, zero numbers, status RECEIVED and `quick` false.
     * Blank entries are dropped from the accessory and photo lists.
     */
    internal fun fromJson(o: JSONObject): RepairJob = RepairJob(
        id = o.optLong("id"),
        createdAt = o.optString("createdAt"),
        customerName = o.optString("customerName"),
        customerPhone = o.optString("customerPhone"),
        device = o.optString("device"),
        problem = o.optString("problem"),
        service = o.optString("service"),
        estimate = o.optDouble("estimate", 0.0),
        note = o.optString("note"),
        accessories = o.optJSONArray("accessories")?.let { a ->
            (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
        } ?: emptyList(),
        status = o.optString("status", "RECEIVED"),
        receivedBy = o.optString("receivedBy"),
        readyAt = o.optString("readyAt"),
        deliveredAt = o.optString("deliveredAt"),
        finalCharge = o.optDouble("finalCharge", 0.0),
        cost = o.optDouble("cost", 0.0),
        photos = o.optJSONArray("photos")?.let { a ->
            (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() }
        } ?: emptyList(),
        remoteNumber = o.optString("remoteNumber"),
        dueAt = o.optString("dueAt"),
        quick = o.optBoolean("quick", false),
        invoiceId = o.optLong("invoiceId", 0L)
    )
}
