/*
 * Declares suspending operations for a synced shop database: install, outbox queueing and
 * acknowledgement, applying incoming records, wipe and counts.
 */
package com.velrovel.souqpulse.utils

import java.io.File

interface ShopDb {
    suspend fun install(slot: Int, fresh: Boolean)

    suspend fun enqueueAll(resetCounters: Boolean = true)

    suspend fun outbox(limit: Int): List<SyncRecord>

    /**
     * Reports true unless an implementation overrides it.
     */
    suspend fun hasPending(): Boolean = true

    suspend fun acknowledge(sent: List<SyncRecord>)

    suspend fun apply(records: List<SyncRecord>)

    suspend fun wipe(backupDir: File)

    suspend fun localCounts(): Map<String, Int>
}
