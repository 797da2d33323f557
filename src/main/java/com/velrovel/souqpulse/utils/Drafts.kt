/*
 * Keeps small on-disk state for the POS screens: a settings file read and written through
 * SettingsStore, and named JSON drafts. Every file operation synchronizes on one shared lock, so
 * settings and draft calls run one at a time across threads.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Persists drafts to disk so an uncommitted document survives an app close.
 * Errors are swallowed: this store must never break the screen it serves.
 *
 * Files live in `~/.souqpulse/drafts/`, one JSON per name, written
 * atomically (temp file → rename) so a crash mid-write cannot leave a
 * half-file masquerading as a valid draft.
 */
object Drafts {
    /**
     * Recreates the folder on every access, so callers never need to check that it exists.
     */
    private val dir: File
        get() = File(File(System.getProperty("user.home"), ".souqpulse"), "drafts").apply { mkdirs() }

    // All file access goes through this lock.
    private val lock = Any()

    @Volatile var profile: CompanyProfile? = null

    private fun settingsFile(): File = File(dir, "settings.properties")

    /** The stored settings, or null when missing, unreadable or equal to [saved]. */
    fun loadSettings(saved: PosSettings): PosSettings? = synchronized(lock) {
        val f = settingsFile()
        if (!f.isFile || f.length() == 0L) return null
        val loaded = runCatching { SettingsStore(f).load(saved) }.getOrNull()
        // Returning null for settings equal to saved lets the caller treat null as nothing to
        // apply.
        if (loaded == saved) null else loaded
    }

    fun saveSettings(s: PosSettings) = synchronized(lock) {
        // The Result is discarded, so a failed save is silent.
        runCatching { SettingsStore(settingsFile()).save(s) }
    }

    /** Deletes the stored settings file. */
    fun dropSettings(): Boolean = synchronized(lock) { settingsFile().delete() }

    /** Deletes the stored settings file and forgets the profile. */
    fun clearSettings() = synchronized(lock) {
        settingsFile().delete()
        // Unlike dropSettings, this also clears the in-memory profile.
        profile = null
    }

    fun read(name: String): JSONObject? = synchronized(lock) {
        val f = File(dir, "$name.json")
        // A missing file and unparsable JSON both give null.
        if (!f.isFile) null
        else runCatching { JSONObject(f.readText(Charsets.UTF_8)) }.getOrNull()
    }

    /** Stores [data] stamped with "savedAt"; a null [data] deletes the draft. */
    fun write(name: String, data: JSONObject?): Any = synchronized(lock) {
        val f = File(dir, "$name.json")
        if (data == null) {
            f.delete()
        } else {
            runCatching {
                val tmp = File(dir, "$name.json.tmp")
                // put adds savedAt to the caller's own JSONObject before it is serialized.
                tmp.writeText(data.put("savedAt", CurrencyUtils.nowTimestamp()).toString(), Charsets.UTF_8)
                // The rename replaces any existing draft, so readers see either the old file or
                // the new one.
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        }
        // Both branches end here, so the result is always Unit.
        Unit
    }
}
