/*
 * Keeps the shop's data the same on all of its computers through the panel's or the LAN hub's
 * shop_sync action. The server holds one generation of the shop at a time: "seed" starts a new one
 * from this computer, "join" gives a computer a slot in it, "push" sends this computer's changes
 * and "pull" brings the other computers' changes after a cursor. The database part goes through
 * ShopDb and the file part through ShopFileLayer. shop_sync.properties keeps the generation, the
 * slot and the pull cursor for the server in use.
 */
package com.velrovel.souqpulse.utils

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Properties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object ShopSync {

    /** [lan] is true for the LAN hub, false for the web panel. */
    data class Config(val url: String, val apiKey: String, val storeUid: String, val lan: Boolean)

    data class Answer(val code: Int, val json: JSONObject)

    sealed class Status {
        /** No server or shop set up. */
        object Off : Status()
        /** In step with the server. */
        object Idle : Status()
        data class Failed(val message: String) : Status()
        /** Shop data is coming from the server. */
        data class Restoring(val done: Int, val total: Int) : Status()
        /** Both this computer and the server hold data: an admin must choose. */
        data class NeedsChoice(val here: Map<String, Int>, val server: Map<String, Int>) : Status()
        /** Paired, but no computer has sent the shop data yet. */
        object Waiting : Status()
    }

    /** Folder of shop_sync.properties and of the LAN device id. */
    @Volatile var dir: File = File(System.getProperty("user.home"), ".souqpulse")

    /** The shop database; without one only the shop files are synced. */
    @Volatile var db: ShopDb? = null

    @Volatile var files: ShopFileLayer = ShopFiles

    private val _status = MutableStateFlow<Status>(Status.Off)
    val status: StateFlow<Status> = _status.asStateFlow()

    private val lock = Mutex()

    /** Records per push; file payloads are cut at about [PUSH_FILE_BYTES]. */
    private const val PUSH_BATCH = 200
    private const val PUSH_FILE_BYTES = 2_000_000
    private const val PULL_LIMIT = 500

    /** The panel's pairing token of this computer. */
    fun deviceToken(): String? = AuthManager.deviceToken()

    // ── State ────────────────────────────────────────────────────────────────

    private data class State(val server: String, val gen: Int, val slot: Int, val after: Long)

    private val stateFile: File get() = File(dir, "shop_sync.properties")

    private fun serverKey(cfg: Config) = (if (cfg.lan) "lan|" else "cloud|") + cfg.url.trim() + "|" + cfg.storeUid

    /** The saved state for this server; another server's state counts as never joined. */
    private fun load(cfg: Config): State {
        val p = Properties()
        try { if (stateFile.isFile) stateFile.inputStream().use { p.load(it) } } catch (e: Exception) {}
        val key = serverKey(cfg)
        if (p.getProperty("server") != key) return State(key, 0, -1, 0)
        return State(key, p.getProperty("gen")?.toIntOrNull() ?: 0, p.getProperty("slot")?.toIntOrNull() ?: -1,
            p.getProperty("after")?.toLongOrNull() ?: 0L)
    }

    private fun save(s: State) {
        val p = Properties()
        p.setProperty("server", s.server)
        p.setProperty("gen", s.gen.toString())
        p.setProperty("slot", s.slot.toString())
        p.setProperty("after", s.after.toString())
        dir.mkdirs()
        val tmp = File(dir, stateFile.name + ".tmp")
        tmp.outputStream().use { p.store(it, "GPOS shop sync") }
        java.nio.file.Files.move(tmp.toPath(), stateFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
    }

    // ── Server calls ─────────────────────────────────────────────────────────

    private suspend fun call(cfg: Config, op: String, body: JSONObject = JSONObject()): Answer =
        withContext(Dispatchers.IO) { post(body, cfg, op) }

    private fun message(a: Answer): String = a.json.optString("message").ifBlank { "HTTP ${a.code}" }

    private fun counts(o: JSONObject?): Map<String, Int> =
        o?.keys()?.asSequence()?.associateWith { o.optInt(it) } ?: emptyMap()

    private suspend fun localCounts(): Map<String, Int> = (db?.localCounts() ?: emptyMap()) + files.localCounts()

    private fun backupDir(): File =
        File(File(dir, "backup"), "shop-sync-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()))

    /** Fingerprint of the shop files when they last had nothing to send; null = look again. */
    @Volatile private var filesSent: String? = null

    /** Sends everything pending; null when all went, else the refusing answer. */
    private suspend fun push(cfg: Config, st: State): Answer? {
        repeat(50) {
            val fromDb = db?.outbox(PUSH_BATCH) ?: emptyList()
            val fp = files.fingerprint()
            val fromFiles = if (fromDb.size < PUSH_BATCH && (fp == null || fp != filesSent)) {
                files.changes(PUSH_FILE_BYTES).also { if (it.isEmpty()) filesSent = fp }
            } else emptyList()
            if (fromDb.isEmpty() && fromFiles.isEmpty()) return null
            val arr = JSONArray()
            for (r in fromDb + fromFiles) {
                arr.put(JSONObject().put("t", r.t).put("k", r.k).put("del", r.d == null).apply { r.d?.let { put("d", it) } })
            }
            val a = call(cfg, "push", JSONObject().put("gen", st.gen).put("records", arr))
            if (a.code != 200) return a
            db?.acknowledge(fromDb)
            files.acknowledge(fromFiles)
        }
        return null
    }

    /** Brings the other computers' records after the cursor; returns the new state and any refusal. */
    private suspend fun pull(cfg: Config, start: State, showProgress: Boolean): Pair<State, Answer?> {
        var st = start
        var done = 0
        var total = -1
        while (true) {
            val a = call(cfg, "pull", JSONObject().put("gen", st.gen).put("after", st.after).put("limit", PULL_LIMIT))
            if (a.code != 200) return st to a
            val arr = a.json.optJSONArray("records") ?: JSONArray()
            val recs = (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map { o ->
                SyncRecord(o.optString("t"), o.optString("k"),
                    if (o.optBoolean("del") || o.isNull("d")) null else o.optString("d"), origin = o.optInt("o", -1))
            }
            if (recs.isNotEmpty()) {
                db?.apply(recs)
                files.apply(recs)
            }
            st = st.copy(after = a.json.optLong("last", st.after))
            save(st)
            val remaining = a.json.optInt("remaining")
            done += recs.size
            if (total < 0) total = done + remaining
            if (showProgress) _status.value = Status.Restoring(done, maxOf(total, done))
            if (remaining <= 0 || recs.isEmpty()) return st to null
        }
    }

    // ── Steps (called with the lock held) ────────────────────────────────────

    private suspend fun seedFromHere(cfg: Config): Pair<Boolean, String> {
        val a = call(cfg, "seed")
        if (a.code != 200) return false to message(a)
        val st = State(serverKey(cfg), a.json.optInt("gen"), a.json.optInt("slot", 0), 0)
        save(st)
        db?.install(st.slot, false)
        db?.enqueueAll(true)
        files.resetState()
        filesSent = null
        push(cfg, st)?.let { return false to message(it) }
        _status.value = Status.Idle
        return true to "This computer's data is now the shop's data"
    }

    private suspend fun takeServerData(cfg: Config): Pair<Boolean, String> {
        val a = call(cfg, "join", JSONObject().put("fresh", true))
        if (a.code != 200) return false to message(a)
        _status.value = Status.Restoring(0, 0)
        val backup = backupDir()
        db?.wipe(backup)
        files.wipe(backup)
        val st = State(serverKey(cfg), a.json.optInt("gen"), a.json.optInt("slot"), 0)
        save(st)
        db?.install(st.slot, true)
        files.resetState()
        filesSent = null
        val (_, refused) = pull(cfg, st, true)
        if (refused != null) {
            _status.value = Status.Failed(message(refused))
            return false to message(refused)
        }
        _status.value = Status.Idle
        return true to "The shop data came from the server"
    }

    private suspend fun joinWithHere(cfg: Config): State {
        val a = call(cfg, "join", JSONObject().put("fresh", true))
        if (a.code != 200) throw java.io.IOException(message(a))
        val st = State(serverKey(cfg), a.json.optInt("gen"), a.json.optInt("slot"), 0)
        save(st)
        db?.install(st.slot, true)
        db?.enqueueAll(true)
        files.resetState()
        filesSent = null
        return st
    }

    private fun forget(cfg: Config) = save(State(serverKey(cfg), 0, -1, 0))

    // ── Public ───────────────────────────────────────────────────────────────

    /**
     * One sync round: joins when needed, sends this computer's changes and brings the others'.
     * A computer with data of its own meeting a server with data waits for the admin's choice.
     */
    suspend fun sync(cfg: Config): Status = lock.withLock {
        if (cfg.url.isBlank() || cfg.storeUid.isBlank()) return@withLock Status.Off.also { _status.value = it }
        val result: Status = try {
            round(cfg)
        } catch (e: Exception) {
            Status.Failed(e.localizedMessage ?: e.toString())
        }
        _status.value = result
        result
    }

    private suspend fun round(cfg: Config): Status {
        var st = load(cfg)
        if (st.gen <= 0) {
            val a = call(cfg, "status")
            if (a.code != 200) return Status.Failed(message(a))
            val gen = a.json.optInt("gen")
            val slot = a.json.optInt("slot", -1)
            val server = counts(a.json.optJSONObject("counts"))
            val here = localCounts()
            val hereHas = here.values.any { it > 0 }
            val serverHas = server.values.any { it > 0 }
            when {
                gen > 0 && slot >= 0 -> {
                    st = State(serverKey(cfg), gen, slot, 0)
                    save(st)
                    db?.install(slot, false)
                }
                gen <= 0 && !hereHas -> return Status.Waiting
                gen <= 0 -> return seedFromHere(cfg).let { (ok, msg) -> if (ok) Status.Idle else Status.Failed(msg) }
                serverHas && hereHas -> return Status.NeedsChoice(here, server)
                serverHas -> return takeServerData(cfg).let { (ok, msg) -> if (ok) Status.Idle else Status.Failed(msg) }
                else -> st = joinWithHere(cfg)
            }
        }
        push(cfg, st)?.let { refused ->
            if (refused.code == 409) { forget(cfg); return Status.Idle }
            return Status.Failed(message(refused))
        }
        val (_, refused) = pull(cfg, st, false)
        if (refused != null) {
            if (refused.code == 409) { forget(cfg); return Status.Idle }
            return Status.Failed(message(refused))
        }
        return Status.Idle
    }

    /** Makes this computer's data the shop's data on the server (a new generation). */
    suspend fun useThisComputer(cfg: Config): Pair<Boolean, String> = lock.withLock {
        try { seedFromHere(cfg) } catch (e: Exception) { false to (e.localizedMessage ?: e.toString()) }
    }

    /** Puts this computer's data aside (backup folder) and takes the shop data from the server. */
    suspend fun useServerData(cfg: Config): Pair<Boolean, String> = lock.withLock {
        try { takeServerData(cfg) } catch (e: Exception) {
            _status.value = Status.Failed(e.localizedMessage ?: e.toString())
            false to (e.localizedMessage ?: e.toString())
        }
    }

    /** Brings every record of the other computers again, from the start of the generation. */
    suspend fun restoreAll(cfg: Config): Pair<Boolean, String> = lock.withLock {
        try {
            val st = load(cfg)
            if (st.gen <= 0) return@withLock false to "This computer has not joined the shop yet"
            val (_, refused) = pull(cfg, st.copy(after = 0), true)
            _status.value = Status.Idle
            if (refused != null) false to message(refused) else true to "The shop data came from the server"
        } catch (e: Exception) {
            _status.value = Status.Failed(e.localizedMessage ?: e.toString())
            false to (e.localizedMessage ?: e.toString())
        }
    }

    /** Sends every record of this computer again. */
    suspend fun backupAll(cfg: Config): Pair<Boolean, String> = lock.withLock {
        try {
            val st = load(cfg)
            if (st.gen <= 0) return@withLock false to "This computer has not joined the shop yet"
            db?.enqueueAll(false)
            files.resetState()
        filesSent = null
            val refused = push(cfg, st)
            if (refused != null) false to message(refused) else true to "All of this computer's data was sent"
        } catch (e: Exception) { false to (e.localizedMessage ?: e.toString()) }
    }

    /** Erases the shop's data on the server; this computer then joins the new, empty generation. */
    suspend fun formatServer(cfg: Config): Pair<Boolean, String> = lock.withLock {
        try {
            val a = call(cfg, "seed")
            if (a.code != 200) return@withLock false to message(a)
            forget(cfg)
            _status.value = Status.Idle
            true to "The shop data on the server was erased"
        } catch (e: Exception) { false to (e.localizedMessage ?: e.toString()) }
    }
}
