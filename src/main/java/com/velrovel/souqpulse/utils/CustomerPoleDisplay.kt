/*
 * Drives a customer pole display over a serial port. The event methods lay out two 20-character
 * lines. show() drops them when the display is off or has no port, and otherwise queues the work
 * on a single worker thread. There frame() turns the lines into command bytes for the configured
 * type, and write() sends them through one cached SerialPort, which openPort() reuses while the
 * port name and baud stay the same. Only that worker touches port and portKey, so opens, writes
 * and closes run one at a time in call order. Any failed write closes the port, so the next call
 * reopens it.
 */
package com.velrovel.souqpulse.utils

import com.fazecast.jSerialComm.SerialPort
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import java.io.ByteArrayOutputStream
import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.Executors

/**
 * Customer-facing pole display driver over a serial/COM port (jSerialComm).
 *
 * Every write happens on one background daemon worker thread; a missing or broken
 * port is reported as a failed result instead of an exception.
 *
 * Supported command sets:
 *  - CD5220 (default, ESC Q A / ESC Q B line selection)
 *  - EPSON (US $ cursor positioning)
 *  - LED8: numeric-only displays showing a single amount plus a status lamp.
 */
object CustomerPoleDisplay {

    /** Characters per line on text displays. */
    const val WIDTH: Int = 20

    /**
     * frame() treats any type other than LED8 or EPSON as CD5220.
     */
    val TYPES: List<String> = listOf("CD5220", "EPSON", "LED8")
    val BAUDS: List<Int> = listOf(2400, 4800, 9600, 19200)

    /** Status lamp code sent to LED8 displays. */
    enum class Lamp(val code: Char) { OFF('0'), PRICE('1'), TOTAL('2'), COLLECT('3'), CHANGE('4') }

    /**
     * One daemon thread keeps frames in submission order and does not keep the JVM alive.
     */
    private val worker = Executors.newSingleThreadExecutor { r -> Thread(r, "pole-display").apply { isDaemon = true } }

    private var port: SerialPort? = null
    /**
     * Holds "port|baud" of the open port; empty when none is open.
     */
    private var portKey: String = ""

    // Control bytes
    private const val ESC: Byte = 27
    private const val CLR: Byte = 12
    private const val CR: Byte = 13

    /** (systemPortName, "name – description") pairs for the port picker; empty on failure. */
    fun availablePorts(): List<Pair<String, String>> = try {
        SerialPort.getCommPorts().map { it.systemPortName to (it.systemPortName + " – " + it.descriptivePortName) }
    } catch (_: Throwable) {
        emptyList()
    }

    // ─── Events ───────────────────────────────────────────────────────────────

    /** Item line + running total (lamp: TOTAL). */
    fun showItem(s: PosSettings, name: String, price: Double, total: Double) =
        show(s, twoCols(name, num(price)), twoCols("TOTAL ${s.currencySymbol}", num(total)), Lamp.TOTAL, total)

    /** Running total only (lamp: TOTAL). */
    fun showTotal(s: PosSettings, total: Double) =
        show(s, "TOTAL ${s.currencySymbol}".take(WIDTH), num(total).padStart(WIDTH), Lamp.TOTAL, total)

    /** Paid amount and change due (lamp: CHANGE). */
    fun showChange(s: PosSettings, paid: Double, change: Double) =
        show(s, twoCols("PAID", num(paid)), twoCols("CHANGE", num(change)), Lamp.CHANGE, change)

    /** Thank-you + grand total (lamp: TOTAL). */
    fun showThankYou(s: PosSettings, total: Double) =
        show(s, "THANK YOU".center(), twoCols("TOTAL", num(total)), Lamp.TOTAL, total)

    /** Store welcome (lamp off). */
    fun showWelcome(s: PosSettings) =
        show(s, s.poleDisplayWelcome.ifBlank { "WELCOME" }.center(), ascii(s.storeNameEn).center(), Lamp.OFF, null)

    /** Test output: bypasses the [PosSettings.poleDisplayEnabled] toggle.
     *  Blocking → keep off the UI thread. */
    fun test(s: PosSettings): Pair<Boolean, String> {
        // The enabled flag is skipped, but a blank port still fails inside openPort; get() blocks
        // until the frame is written.
        return try {
            worker.submit<Pair<Boolean, String>> {
                write(s, frame(s, twoCols("GPOS TEST", "OK"), twoCols("TOTAL ${s.currencySymbol}", "1.890"), Lamp.TOTAL, 1.890))
            }.get()
        } catch (e: Exception) {
            // Exceptions thrown by the task arrive wrapped by get(), so the cause's message is
            // preferred.
            false to (e.cause?.message ?: e.message ?: "Error")
        }
    }

    /** Release the port. */
    fun close() { worker.execute { closePort() } }

    // ─── Internals ────────────────────────────────────────────────────────────

    private fun show(s: PosSettings, line1: String, line2: String, lamp: Lamp, number: Double?) {
        // Disabled or unconfigured displays get nothing queued at all.
        if (!s.poleDisplayEnabled || s.poleDisplayPort.isBlank()) return
        // Fire-and-forget: the success pair from write is discarded.
        worker.execute { write(s, frame(s, line1, line2, lamp, number)) }
    }

    /** Build the byte frame for the configured display type. */
    internal fun frame(s: PosSettings, line1: String, line2: String, lamp: Lamp, number: Double?): ByteArray {
        val out = ByteArrayOutputStream()
        when (s.poleDisplayType) {
            "LED8" -> {
                writeCodes(out, 0x1B, 0x40)                           // ESC @  init
                writeCodes(out, 0x1B, 0x73, lamp.code.code)           // ESC s  status lamp
                // A null number gives an empty string, so the line gets no digits.
                val v = number?.let { String.format(Locale.US, "%.3f", it) }.orEmpty()
                // Too many digits for the panel: drop the decimals.
                val digits = if (v.count { it.isDigit() } > 8) String.format(Locale.US, "%.0f", number) else v
                writeCodes(out, 0x1B, 0x51, 'A'.code)                 // ESC Q A
                out.write(digits.toByteArray(Charsets.US_ASCII))
                writeCodes(out, 0x0D)
            }
            "EPSON" -> {
                // No line feeds are sent because writeText pads every row to exactly WIDTH
                // characters, which overwrites the old text.
                writeCodes(out, 0x1B, 0x40, 0x0C)                     // init + clear
                writeCodes(out, 0x1F, 0x24, 0x01, 0x01)               // row 1
                writeText(out, line1)
                writeCodes(out, 0x1F, 0x24, 0x01, 0x02)               // row 2
                writeText(out, line2)
            }
            else -> { // "CD5220" / default
                writeCodes(out, 0x1B, 0x40, 0x0C)                     // ESC @ + clear
                writeCodes(out, 0x1B, 0x51, 'A'.code)                 // select line 1
                writeText(out, line1); writeCodes(out, 0x0D)
                writeCodes(out, 0x1B, 0x51, 'B'.code)                 // select line 2
                writeText(out, line2); writeCodes(out, 0x0D)
            }
        }
        return out.toByteArray()
    }

    private fun write(s: PosSettings, bytes: ByteArray): Pair<Boolean, String> {
        return try {
            // Null means openPort() could not open the device.
            val p = openPort(s) ?: return false to "Cannot open ${s.poleDisplayPort} (in use or not connected)"
            val n = p.writeBytes(bytes, bytes.size)
            // A short write or -1 counts as failure; closing forces a fresh open on the next
            // frame.
            if (n == bytes.size) {
                true to "OK"
            } else {
                closePort()
                false to "Write failed on ${s.poleDisplayPort}"
            }
        } catch (t: Throwable) {
            closePort()
            false to (t.message ?: t.toString())
        }
    }

    private fun openPort(s: PosSettings): SerialPort? {
        // Baud is part of the key, so a baud change reopens the port.
        val key = "${s.poleDisplayPort}|${s.poleDisplayBaud}"
        // A cached port is reused only if it is still open.
        port?.let { if (portKey == key && it.isOpen) return it }
        closePort()
        // Keeps only the text before the first space, so a picker value like "COM3 – USB Serial"
        // becomes "COM3".
        val p = SerialPort.getCommPort(s.poleDisplayPort.substringBefore(" ").trim())
        // 8N1, blocking writes with a 1.5 s timeout.
        p.setComPortParameters(s.poleDisplayBaud, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY)
        p.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 1500)
        // On failure port stays null, so every later frame retries the open.
        if (!p.openPort()) return null
        port = p; portKey = key
        return p
    }

    private fun closePort() {
        // Close errors are ignored so the cached state always resets.
        try { port?.closePort() } catch (_: Throwable) {}
        port = null; portKey = ""
    }

    // ─── formatting helpers ───────────────────────────────────────────────────

    private fun num(v: Double): String = String.format(Locale.US, "%.3f", v)

    /** Strip Arabic (and any non-printable/non-ASCII) so labels survive every controller
     *  codepage; keeps the part before " / " of bilingual store names. */
    internal fun ascii(t: String): String =
        Normalizer.normalize(t.substringBefore(" / "), Normalizer.Form.NFD)
            .filter { it.code in 0x20..0x7E }
            .trim()

    /** Lay out "left ....... right" across [WIDTH] characters, truncating the left side to fit. */
    internal fun twoCols(left: String, right: String): String {
        // ascii() decomposes accents with NFD and keeps only 0x20..0x7E, so "Café" becomes "Cafe"
        // and Arabic text disappears.
        val r = ascii(right).take(WIDTH)
        // Example: right "1.250" leaves 14 characters, so "Chicken Shawarma" becomes "Chicken
        // Shawar", then 1 space, then the amount: 20 in total.
        val l = ascii(left).take((WIDTH - r.length - 1).coerceAtLeast(0))
        // At least one space is kept, so a 20-character right side yields 21 characters; writeText
        // then cuts it to WIDTH.
        val gap = (WIDTH - l.length - r.length).coerceAtLeast(1)
        return l + " ".repeat(gap) + r
    }

    private fun String.center(): String {
        // Example: "THANK YOU" is 9 characters, so (20 − 9) / 2 gives 5 leading spaces; there is
        // no right padding.
        val t = ascii(this).take(WIDTH); return " ".repeat((WIDTH - t.length) / 2) + t
    }

    /**
     * ByteArrayOutputStream.write keeps only the low byte of each int.
     */
    private fun writeCodes(out: ByteArrayOutputStream, vararg v: Int) { for (x in v) out.write(x) }

    private fun writeText(out: ByteArrayOutputStream, t: String) {
        // Padding and then truncating always sends exactly WIDTH bytes per row; the leading spaces
        // of centred and right-aligned rows are kept.
        val b = (" ".repeat(t.length - t.trimStart().length) + ascii(t)).padEnd(WIDTH).take(WIDTH).toByteArray(Charsets.US_ASCII)
        out.write(b)
    }

}
