/*
 * The shop data kept in files (lists, categories, shared settings, logins and pictures) as shop
 * sync sees it: counted, put aside, sent in pieces, acknowledged and applied.
 */
package com.velrovel.souqpulse.utils

import java.io.File

interface ShopFileLayer {
    /** Records per kind held on this computer. */
    fun localCounts(): Map<String, Int>

    /** Moves the shop files into [backupDir] and forgets what was sent. */
    fun wipe(backupDir: File)

    /** A cheap summary that changes whenever a shop file changes; null when it cannot be made. */
    fun fingerprint(): String?

    /** Forgets what was sent, so the next [changes] holds everything. */
    fun resetState()

    /** Entries not yet delivered, up to about [maxBytes] of payload; a null payload is a deletion. */
    fun changes(maxBytes: Int): List<SyncRecord>

    /** Marks [sent] as delivered. */
    fun acknowledge(sent: List<SyncRecord>)

    /** Writes records from the other computers; returns the kinds written. */
    fun apply(records: List<SyncRecord>): Set<String>
}
