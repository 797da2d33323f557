/*
 * Hands out record ids that stay unique across the computers of one shop. Each computer owns the
 * block (slot × 1,000,000, (slot + 1) × 1,000,000], the same blocks RoomShopDb moves its
 * AUTOINCREMENT sequences into, so the JSON stores and the database never collide between
 * computers. The slot is the one ShopSync saved in its shop_sync.properties; a computer that never
 * joined uses slot 0.
 */
package com.velrovel.souqpulse.utils

import java.io.File
import java.util.Properties

object ShopIds {

    /** Ids per computer. */
    private const val BLOCK = 1_000_000L

    // The slot is read again only when the file changes, since base is read once per record in
    // some filters.
    private var seen = ""
    private var slot = 0

    /** The last id below this computer's block. */
    val base: Long
        get() = currentSlot() * BLOCK

    /** The next free id in this computer's block: one past the highest of [ids] inside it. */
    fun next(ids: List<Long>): Long {
        val b = base
        return (ids.filter { it > b && it <= b + BLOCK }.maxOrNull() ?: b) + 1
    }

    @Synchronized
    private fun currentSlot(): Int {
        val f = File(ShopSync.dir, "shop_sync.properties")
        val stamp = "${f.path}|${f.lastModified()}|${f.length()}"
        if (stamp != seen) {
            seen = stamp
            // A missing file, a missing key and the -1 of a computer that has not joined all
            // give slot 0.
            slot = try {
                Properties().apply { f.inputStream().use { load(it) } }
                    .getProperty("slot")?.trim()?.toIntOrNull()?.coerceAtLeast(0) ?: 0
            } catch (e: Exception) {
                0
            }
        }
        return slot
    }
}
