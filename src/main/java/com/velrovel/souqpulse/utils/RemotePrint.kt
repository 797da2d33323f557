/*
 * Routes print jobs either to this machine's own printers or, by HTTP, to a peer that hosts a
 * print station, and can also host such a station here. Each forwardX method first asks stationFor
 * whether a capable peer should take the job. If one should, it encodes the job as JSON and hands
 * it to forward, which posts it and, on failure, queues it for a daemon retrier. ensureStation and
 * stopStation start and tear down the hosted PrintStation under the object's lock, advertise its
 * caps and port through LanAuto, and start a watcher thread that copies the station's status into
 * stationStatus. When the station runs a job, runLocally decodes it and prints it on the local
 * printers.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.Base64
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import javax.imageio.ImageIO
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Forwards a print job to the store's print station (another machine on the LAN that
 * owns the printer).
 *
 * One branch decides everything:
 *  - a matching printer on THIS machine → print locally, forward nothing
 *  - otherwise                          → HTTP POST to the station's [PrintStation]
 *  - LAN off, or print was set to HERE  → local printing
 *
 * A failed forward is queued for up to 10 minutes and re-sent in the background until
 * the station answers.
 */
object RemotePrint {

    /** Default port of the print station. */
    const val PORT = 47917

    /** What a device can print, as a bitmask on the wire. */
    const val BILL = 1
    /**
     * Bits combine, so a device with both printer kinds advertises BILL or LABEL = 3.
     */
    const val LABEL = 2

    /** The settings this device prints with. */
    @Volatile var settings: PosSettings = PosSettings()

    /** The store UID this device belongs to — the default station key is derived from it. */
    @Volatile var uid: String = ""

    /**
     * Set to true on a thread that runs a station job, so that any routing decided on that thread
     * resolves to local printing.
     */
    private val onStation = ThreadLocal<Boolean>()

    /**
     * Written only inside the synchronized ensureStation and stopStation, while watcher threads
     * read it without the lock for their identity check.
     */
    @Volatile private var station: PrintStation? = null
    private var stationKey = ""

    /** Status of the station THIS device hosts — null unless it is up. */
    private val _stationStatus = MutableStateFlow<StationStatus?>(null)
    val stationStatus: StateFlow<StationStatus?> = _stationStatus.asStateFlow()

    /** The roster the forwarding decisions read. Null = use [LanAuto]'s current roster. */
    @Volatile internal var peersOverride: List<LanAuto.Peer>? = null

    /**
     * Any link kind other than "USB" counts as a bill printer, while USB counts only once a
     * printer name is selected.
     */
    fun hasBillPrinter(s: PosSettings): Boolean = (PrinterLink.kind(s) != "USB") || s.selectedPrinterName.isNotBlank()
    fun hasLabelPrinter(s: PosSettings): Boolean = s.labelPrinterName.isNotBlank()
    /**
     * For example, a USB link with no selected name plus a label printer name gives 0 or LABEL =
     * 2.
     */
    fun capsOf(s: PosSettings): Int {
        var c = 0
        if (hasBillPrinter(s)) c = c or BILL
        if (hasLabelPrinter(s)) c = c or LABEL
        return c
    }

    /** A job nobody delivered yet; re-sent once a station answers. */
    private class Pending(val cap: Int, val job: JSONObject, val since: Long = System.currentTimeMillis())
    /**
     * Unbounded FIFO of failed forwards that only the retrier thread drains.
     */
    private val pending = LinkedBlockingQueue<Pending>()

    /** A queued job is retried for up to this long before it is dropped. */
    private const val MAX_AGE_MS = 10 * 60_000L

    /**
     * Handles one job at a time and retries it every 4 seconds until a post succeeds or the job is
     * 10 minutes old, when it is dropped; later jobs wait behind it. The target is looked up again
     * on every attempt, so a different peer can receive the job. For example, a job queued at t=0
     * is tried at about 0, 4, 8 s and so on until 600 s.
     */
    private val retrier = Thread({
        while (true) {
            val p = try {
                pending.take()
            } catch (_: InterruptedException) {
                return@Thread
            }
            while (System.currentTimeMillis() - p.since < MAX_AGE_MS) {
                val done = stationFor(p.cap)?.let { post(it, p.job).first } ?: false
                if (done) break
                try { Thread.sleep(4000) } catch (_: InterruptedException) { return@Thread }
            }
        }
    }, "gpos-print-retry").apply { isDaemon = true }

    // ── routing decision ────────────────────────────────────────────────────────────────

    /**
     * The single branch point, evaluated per job from the roster. Returns null to mean
     * "print here".
     */
    fun stationFor(
        cap: Int,
        s: PosSettings = settings,
        peers: List<LanAuto.Peer> = peersOverride ?: LanAuto.state.value.peers,
    ): LanAuto.Peer? {
        // Checked first so that a job a station is printing can never bounce to another peer.
        if (onStation.get() == true) return null // never hand a loop-job onward
        if (s.lanMode == "OFF" || s.printVia == "HERE") return null
        // Infix and binds tighter than !=, so this tests for shared bits. For example, caps 3 and
        // cap LABEL gives 2, so the job prints here.
        if (capsOf(s) and cap != 0) return null // printed here — local, no forwarding
        // Among peers that advertise a port and the needed capability, the lowest id wins, so the
        // same roster always yields the same target.
        return peers
            .filter { it.printPort > 0 && it.printCaps.and(cap) != 0 }
            .minByOrNull { it.id }
    }

    // ── the station this device hosts ───────────────────────────────────────────────────

    /**
     * Ensure this machine hosts the station for [s], or stop hosting.
     * [run] is what the worker thread calls to print a job; null means [runLocally].
     */
    @Synchronized
    fun ensureStation(
        on: Boolean,
        s: PosSettings = settings,
        run: ((PrintJob) -> Pair<Boolean, String>)? = null,
        port: Int = PORT,
    ) {
        // Passing on = false forces caps to 0, which always ends in stopStation.
        val c = if (on) capsOf(s) else 0
        val key = key(s)
        if (c == 0 || key.isBlank()) {
            stopStation(); return
        }
        val current = station
        // The running station is kept when the key is unchanged, and only the advertised caps are
        // refreshed.
        if (current != null && stationKey == key) {
            LanAuto.selfPrintCaps = c // printers changed, key did not
            return
        }
        stopStation()
        try {
            // Construction may throw, for example when the port cannot be used, and the catch
            // below then clears all advertised state.
            station = PrintStation(key, port, run = run ?: { job -> runLocally(job) })
            stationKey = key
            LanAuto.selfPrintCaps = c
            // Advertises the port the station itself reports rather than the requested one.
            LanAuto.selfPrintPort = station!!.port
            _stationStatus.value = StationStatus()
            statusWatcher(station!!)
        } catch (_: Exception) {
            stopStation() // could not start — printing stays local
        }
    }

    /** Mirror the worker's status into a flow the UI can observe; ends with the station. */
    private fun statusWatcher(st: PrintStation) {
        Thread({
            // Identity comparison ends this loop within about a second after the station is
            // replaced or stopped.
            while (station === st) {
                synchronized(RemotePrint) { if (station === st) _stationStatus.value = st.status.value }
                try { Thread.sleep(1000) } catch (_: InterruptedException) { break }
            }
        }, "gpos-print-status").apply { isDaemon = true }.start()
    }

    /**
     * Same object monitor as ensureStation, so a stop cannot interleave with a start.
     */
    @Synchronized
    private fun stopStation() {
        // Clears the reference and the LanAuto advertisement together, so peers stop seeing caps
        // for a station that is gone.
        station?.close()
        station = null
        LanAuto.selfPrintCaps = 0
        LanAuto.selfPrintPort = 0
        _stationStatus.value = null
    }

    /**
     * An explicit lanKey wins. Otherwise the key is derived from uid, or from
     * AuthManager.storeUid() when uid is blank.
     */
    private fun key(s: PosSettings): String =
        s.lanKey.ifBlank { LanHub.defaultKey(uid.ifBlank { AuthManager.storeUid() }) }

    // ── running a job on this machine (the station's worker calls this) ─────────────────

    /** Execute one [PrintJob] with this machine's own printers. */
    private fun runLocally(job: PrintJob): Pair<Boolean, String> {
        onStation.set(true)
        val s = settings
        val b = job.body
        return when (job.type) {
            "raw" -> PrinterLink.sendLocal(Base64.getDecoder().decode(b.getString("bytes")), s)

            "labels" -> {
                // Reads the short keys n, b, p, s written by forwardLabels, and a missing field
                // becomes an empty string.
                val arr = b.getJSONArray("labels")
                val labels = (0 until arr.length()).map {
                    val o = arr.getJSONObject(it)
                    LabelContent(o.optString("n"), o.optString("b"), o.optString("p"), o.optString("s"))
                }
                LabelPrinter.print(labels,
                    LabelOptions(b.optBoolean("showPrice"), b.optBoolean("showStore")),
                    LabelSize.fromKey(b.optString("size")),
                    s.labelPrinterName)
            }

            "pages" -> {
                // Each entry is a Base64 PNG produced by forwardPages and is decoded back to an
                // image.
                val arr = b.getJSONArray("pages")
                val pages = (0 until arr.length()).map {
                    ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(arr.getString(it))))
                }
                EscPosHardwarePrinter.printPages(pages, s.selectedPrinterName, b.optBoolean("a5"))
            }

            else -> false to "unknown"
        }
    }

    // ── public forwarding API ───────────────────────────────────────────────────────────

    /** Deliver one HTTP POST. */
    fun post(
        st: LanAuto.Peer,
        job: JSONObject,
        connectMs: Int = 3000,
        key: String = key(settings),
    ): Pair<Boolean, String> = try {
        // Targets the peer's advertised address and print port at path /print.
        val c = (URI("http://${st.address}:${st.printPort}/print").toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; connectTimeout = connectMs; readTimeout = 8000
            doOutput = true
            setRequestProperty("X-Api-Key", key)
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
        // Writing the JSON body as UTF-8 and then reading responseCode is what actually sends the
        // request.
        c.outputStream.use { it.write(job.toString().toByteArray(Charsets.UTF_8)) }
        // The response body is read and discarded. A 2xx reply yields (true, address), any other
        // code yields (false, "HTTP code"), and any exception yields its message.
        val code = c.responseCode
        (if (code in 200..299) c.inputStream else c.errorStream)?.readBytes()
        if (code in 200..299) true to st.address else false to "HTTP $code"
    } catch (e: Exception) {
        false to (e.localizedMessage ?: e.toString())
    }

    /**
     * Deliver a built job to the station for [cap]. Returns null when nothing should be
     * forwarded (print here). On a failed POST the job is queued and retried in the
     * background, so the caller can treat this as handled either way.
     */
    private fun forward(cap: Int, job: JSONObject): Pair<Boolean, String>? {
        val st = stationFor(cap) ?: return null
        // The id is put into the same JSONObject that gets queued, so every retry carries the same
        // id.
        job.put("id", UUID.randomUUID().toString())
        val r = post(st, job)
        if (r.first) return true to "→ ${st.address}"
        // Double-checked start, so the retrier thread is started once, on the first failure.
        if (!retrierStarted) synchronized(this) {
            if (!retrierStarted) { retrierStarted = true; retrier.start() }
        }
        pending.add(Pending(cap, job))
        // Reports success even when the job is only queued, so callers do not also print locally.
        return true to "Queued — the print computer (${st.address}) did not answer yet, trying again"
    }

    /**
     * Volatile so the unlocked first check in forward sees a start made by another thread.
     */
    @Volatile private var retrierStarted = false

    /** Forward a receipt's raw ESC/POS bytes. Null ⇒ print locally. */
    fun forwardRaw(bytes: ByteArray, s: PosSettings = settings): Pair<Boolean, String>? {
        // An early check that skips Base64 encoding when the job will print here anyway.
        stationFor(BILL, s) ?: return null
        val job = JSONObject().put("type", "raw").put("bytes", Base64.getEncoder().encodeToString(bytes))
        return forward(BILL, job)
    }

    /** Forward a raster receipt's rendered pages. Null ⇒ print locally. */
    fun forwardPages(pages: List<BufferedImage>, a5: Boolean): Pair<Boolean, String>? {
        // Pages are only PNG-encoded when a station will receive them.
        stationFor(BILL) ?: return null
        val arr = JSONArray()
        for (img in pages) {
            val baos = ByteArrayOutputStream(); ImageIO.write(img, "png", baos)
            arr.put(Base64.getEncoder().encodeToString(baos.toByteArray()))
        }
        return forward(BILL, JSONObject().put("type", "pages").put("a5", a5).put("pages", arr))
    }

    /** Forward a label job. Null ⇒ print locally.
     *  Returns (ok, label count or error). */
    fun forwardLabels(
        labels: List<LabelContent>, opts: LabelOptions, size: LabelSize,
    ): Pair<Boolean, String>? {
        // Avoids building the label JSON when printing stays local.
        stationFor(LABEL) ?: return null
        val arr = JSONArray()
        for (l in labels) arr.put(
            JSONObject().put("n", l.productName).put("b", l.barcode).put("p", l.priceText).put("s", l.storeName)
        )
        val job = JSONObject().put("type", "labels").put("labels", arr)
            .put("showPrice", opts.showPrice).put("showStore", opts.showStoreName)
            .put("size", size.name)
        // forward checks the roster again and can still return null if it changed after the check
        // above.
        val r = forward(LABEL, job) ?: return null
        // On success the message becomes the label count, for example 3 labels gives (true, "3").
        return r.first to (if (r.first) labels.size.toString() else r.second)
    }
}
