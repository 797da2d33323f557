/*
 * Copies the user's data directory and a database snapshot into a zip, and later replaces that
 * data from such a zip. A restore has two steps: stage checks a file with isBackup and unpacks it
 * into restore-pending, and applyPending is called later to move the current data into a
 * timestamped rollback folder and the staged files into the live directory. A separate flag file
 * schedules a format, which applyFormat carries out by moving the data aside. All methods share
 * one directory layout, including the backup, tmp and restore-pending subfolders, and the skip
 * sets decide which runtime files stay in place.
 */
package com.velrovel.souqpulse.utils

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Replace-everything local restore.
 *
 * A backup is not applied in place; it is staged first and applied later:
 *
 *   1. [stage] unzips the chosen backup into `<settings-dir>/restore-pending/`
 *      (validated against zip-slip — every entry must canonicalise inside the
 *      staging dir).
 *   2. [applyPending] moves the current data dir's user data into
 *      `backup/before-restore-<ts>/` — a rollback safety net — then moves the
 *      staged files into the live `.souqpulse` dir.
 *
 * Exports include a marker entry [MARKER]; [stage] refuses any zip without it.
 */
object LocalBackup {

    private const val MARKER = "GPOS-BACKUP.txt"
    /**
     * Top-level folders left out of exports and never moved during a restore, so the rollback
     * folder under backup is not moved into itself.
     */
    private val SKIP_DIRS = setOf("backup", "tmp", "restore-pending")
    private val SKIP_FILES = setOf(
        "running.flag", "gpos.lock", "crash.log", "keys.log", "perf.log",
        "render.log", "lan_device.txt", "lan_role.txt", "graphics.properties",
        "shop_sync.properties", "shop_sync_files.properties", "firebase_sync_state.properties",
        // Transient single-instance state.
        "single_instance.port"
    )

    /** The live settings/data directory. */
    fun dataDir(): File = File(System.getProperty("user.home"), ".souqpulse")

    private fun skip(rel: String): Boolean {
        // Paths use forward slashes here because export normalises them; for example,
        // backup/a/x.db is skipped because its top segment is backup.
        val top = rel.substringBefore('/')
        if (top in SKIP_DIRS) return true
        // Only the last segment is matched, so logs/crash.log is skipped just like crash.log.
        val name = rel.substringAfterLast('/')
        if (name in SKIP_FILES) return true
        // Every name that starts with the live database name is left out, so the snapshot added
        // under that name is the only database in the zip.
        return name.startsWith("souqpulse_pos.db") // live DB handled separately
    }

    fun suggestedName(): String {
        val ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd-HHmm"))
        return "GPOS-backup-$ts.zip"
    }

    /**
     * Zip the live data dir + a [dbCopy]-written database snapshot into [target].
     * The DB is copied to a temp file via [dbCopy] first. Returns the number of
     * files written besides the marker.
     */
    suspend fun export(target: File, dir: File = dataDir(), dbCopy: suspend (File) -> Unit): Int {
        // The temp file is deleted right away, so dbCopy gets an unused path, and the isFile check
        // below tells whether it wrote anything.
        val tmpDb = File.createTempFile("gpos-db-", ".db").apply { delete() }
        var n = 0
        try {
            dbCopy(tmpDb)
            target.parentFile?.mkdirs()
            ZipOutputStream(target.outputStream().buffered()).use { z ->
                z.putNextEntry(ZipEntry(MARKER))
                // isBackup checks only this entry's name, not its text.
                z.write("GPOS backup 1.9.91\n${LocalDateTime.now()}\n".toByteArray())
                z.closeEntry()
                if (tmpDb.isFile) { addFile(z, "souqpulse_pos.db", tmpDb); n++ }
                if (dir.isDirectory) {
                    dir.walkTopDown().filter { it.isFile }.forEach { f ->
                        val rel = f.relativeTo(dir).path.replace('\\', '/')
                        // If a file cannot be read, it is left out and not counted, because n only
                        // grows after addFile returns.
                        if (!skip(rel)) runCatching { addFile(z, rel, f); n++ }
                    }
                }
            }
        } finally {
            tmpDb.delete()
        }
        return n
    }

    private fun addFile(z: ZipOutputStream, name: String, f: File) {
        f.inputStream().use {
            z.putNextEntry(ZipEntry(name))
            it.copyTo(z)
        }
        z.closeEntry()
    }

    /** True if [file] is a GPOS backup (has the marker + a DB). */
    fun isBackup(file: File): Boolean = runCatching {
        java.util.zip.ZipInputStream(file.inputStream().buffered()).use { z ->
            var hasDb = false; var mark = false
            var e = z.nextEntry
            while (e != null) {
                if (e.name == "souqpulse_pos.db") hasDb = true
                if (e.name == MARKER) mark = true
                e = z.nextEntry
            }
            // A zip passes only when both the marker and the database entry are present; a read
            // error gives false.
            hasDb && mark
        }
    }.getOrDefault(false)

    /** Stage [file] into `restore-pending/`. Returns the number of entries, or throws. */
    fun stage(file: File, dir: File = dataDir()): Int {
        require(isBackup(file)) { "This is not a GPOS backup file" }
        // Any earlier staging is wiped, so only this backup's files are left pending.
        val pending = File(dir, "restore-pending").apply { deleteRecursively(); mkdirs() }
        var n = 0
        java.util.zip.ZipInputStream(file.inputStream().buffered()).use { z ->
            var e = z.nextEntry
            while (e != null) {
                if (!e.isDirectory) {
                    val out = File(pending, e.name).canonicalFile
                    // The trailing separator stops a sibling such as restore-pending2 from
                    // matching the prefix. An entry like ../x resolves outside the staging folder
                    // and is dropped without being counted.
                    if (out.path.startsWith(pending.canonicalPath + File.separator)) { // zip-slip guard
                        out.parentFile?.mkdirs()
                        // copyTo reads only the current entry, because the stream ends at that
                        // entry's boundary.
                        out.outputStream().use { z.copyTo(it) }
                        n++
                    }
                }
                e = z.nextEntry
            }
        }
        return n
    }

    private const val FORMAT_FLAG = "format-pending.flag"

    /** Write the flag that schedules a format for [applyFormat]. */
    fun scheduleFormat(dir: File = dataDir()) {
        dir.mkdirs()
        File(dir, FORMAT_FLAG).writeText(LocalDateTime.now().toString())
    }

    fun formatScheduled(dir: File = dataDir()): Boolean = File(dir, FORMAT_FLAG).isFile

    /**
     * Execute a pending format: move everything except the keep-set into a
     * timestamped `backup/before-format-<ts>/` safety folder, so the moved data
     * stays recoverable by hand. Returns true if a format ran.
     */
    fun applyFormat(dir: File = dataDir()): Boolean {
        val flag = File(dir, FORMAT_FLAG)
        if (!flag.isFile) return false
        val ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        val safety = File(dir, "backup/before-format-$ts").apply { mkdirs() }
        // Move failures are ignored, so an entry that cannot be moved stays in place.
        dir.listFiles()?.forEach { f ->
            val keep = (f.isDirectory && f.name in FORMAT_KEEP_DIRS) || (f.isFile && f.name in FORMAT_KEEP_FILES)
            // The flag is in the keep-set, so it stays until the format has finished and the flag
            // is deleted below.
            if (!keep) runCatching { java.nio.file.Files.move(f.toPath(), File(safety, f.name).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING) }
        }
        flag.delete()
        return true
    }

    private val FORMAT_KEEP_DIRS = setOf("backup", "tmp", "restore-pending")
    private val FORMAT_KEEP_FILES = setOf(
        "running.flag", "gpos.lock", "single_instance.port", "crash.log", "keys.log",
        "perf.log", "render.log", "graphics.properties", FORMAT_FLAG
    )

    /** True if a staged restore is waiting to be applied. */
    fun hasPending(dir: File = dataDir()): Boolean =
        File(dir, "restore-pending/souqpulse_pos.db").isFile

    /**
     * Apply a pending restore.
     * Moves the current data into `backup/before-restore-<ts>/`, then the staged
     * files into the live dir. Returns true if a restore was applied.
     */
    fun applyPending(dir: File = dataDir()): Boolean {
        val pending = File(dir, "restore-pending")
        // If no database was staged, the staging folder is thrown away and the live data is left
        // untouched.
        if (!File(pending, "souqpulse_pos.db").isFile) { pending.deleteRecursively(); return false }
        val ts = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        val rollback = File(dir, "backup/before-restore-$ts").apply { mkdirs() }
        // 1. Move current user data out (incl. the live DB) into the rollback dir.
        dir.listFiles()?.forEach { f ->
            val n = f.name
            // A directory is moved unless its name is in SKIP_DIRS, and a file unless its name is
            // in SKIP_FILES; runtime files such as gpos.lock stay in place.
            val userOwned = (!f.isDirectory || n !in SKIP_DIRS) && (!f.isFile || n !in SKIP_FILES)
            if (userOwned) runCatching { java.nio.file.Files.move(f.toPath(), File(rollback, n).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING) }
        }
        // 2. Move staged backup files into the live dir. walkTopDown so nested
        //    files keep their relative paths.
        pending.walkTopDown().filter { it.isFile }.forEach { f ->
            val rel = f.relativeTo(pending).path
            // The marker is not copied into the live directory; it is removed with the staging
            // folder below.
            if (rel == MARKER) return@forEach
            val to = File(dir, rel).apply { parentFile?.mkdirs() }
            // The old copies were already moved to the rollback folder, so REPLACE_EXISTING only
            // matters for skip-set files that stayed behind.
            runCatching { java.nio.file.Files.move(f.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING) }
        }
        pending.deleteRecursively()
        return true
    }
}
