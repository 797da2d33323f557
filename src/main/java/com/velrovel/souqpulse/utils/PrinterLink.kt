/*
 * Routes raw print bytes to a printer over the transport the settings allow: a network socket, a
 * serial port shared by the COM and Bluetooth options, or the USB/spooler path handled by
 * EscPosHardwarePrinter. kind() turns the free-text interface setting and the feature gates into
 * one transport, and every other method dispatches on it. send() offers each job to RemotePrint
 * first and only prints locally when that returns null. Serial writes are serialised through one
 * lock, and check() and ports() probe availability without sending anything.
 */
package com.velrovel.souqpulse.utils

import com.fazecast.jSerialComm.SerialPort
import java.net.InetSocketAddress
import java.net.Socket
import javax.print.PrintServiceLookup

/**
 * Carries bytes to a thermal printer over the chosen transport: a network
 * socket, a COM or Bluetooth serial port (through jSerialComm), or the USB /
 * spooler path.
 */
object PrinterLink {

    // The values we store, fixed so a translated UI never loses a setting.
    const val USB = "USB"
    const val NETWORK = "NETWORK"
    const val BLUETOOTH = "BLUETOOTH"
    const val COM = "COM"

    // Baud rates offered for serial printers.
    val BAUDS = listOf(9600, 19200, 38400, 57600, 115200)

    /**
     * The connection the shop can actually use *now*, not the one it saved.
     * A gate switches a transport off but does not erase the saved setting,
     * so a saved type that is no longer allowed falls back to USB.
     */
    fun kind(s: com.velrovel.souqpulse.presentation.viewmodel.PosSettings): String {
        // Each test trims and upper-cases the setting, so a value like " network printer" still
        // counts as NETWORK; the NETWORK and BLUETOOTH tests run first.
        val wanted = when {
            s.printerInterface.trim().uppercase().startsWith(NETWORK) -> NETWORK
            s.printerInterface.trim().uppercase().startsWith(BLUETOOTH) -> BLUETOOTH
            // COM matches only the exact word, a "COM " prefix or a "SERIAL" prefix, so "COM3"
            // with no space falls through to USB.
            s.printerInterface.trim().uppercase().let { it == COM || it.startsWith("COM ") || it.startsWith("SERIAL") } -> COM
            else -> USB
        }
        // A transport whose gate is closed drops to USB here, so every caller of kind() sees the
        // fallback rather than the saved value.
        return if (allowed(s, wanted)) wanted else USB
    }

    /** The gate behind each transport, in one place. USB is never gated. */
    fun allowed(s: com.velrovel.souqpulse.presentation.viewmodel.PosSettings, kind: String): Boolean = when (kind) {
        // Each transport needs both its per-shop switch and the package feature; either one being
        // false blocks it.
        NETWORK -> s.featureNetPrinter && PackageFeatures.allows("net_printer")
        COM -> s.featureComPrinter && PackageFeatures.allows("com_printer")
        BLUETOOTH -> s.featureBtPrinter && PackageFeatures.allows("bt_printer")
        else -> true
    }

    data class Port(
        val name: String,        // COM3
        val description: String, // "Standard Serial over Bluetooth link" or "USB Serial Port"
        val bluetooth: Boolean
    )

    /**
     * Any exception from port enumeration yields an empty list instead of failing the caller.
     */
    fun ports(): List<Port> = runCatching {
        SerialPort.getCommPorts().map { p ->
            val desc = p.descriptivePortName.orEmpty()
            Port(
                name = p.systemPortName,
                description = desc,
                bluetooth = desc.contains("bluetooth", ignoreCase = true) ||
                    p.portDescription.orEmpty().contains("bluetooth", ignoreCase = true)
            )
        }.sortedWith(compareBy({ !it.bluetooth }, { it.name.removePrefix("COM").toIntOrNull() ?: 999 }))
    }.getOrDefault(emptyList())

    /**
     * With no colon, the whole setting is taken as the host.
     */
    fun host(s: com.velrovel.souqpulse.presentation.viewmodel.PosSettings): String =
        s.networkIpPort.substringBefore(":").trim()

    /**
     * A missing colon or a non-numeric port both give 9100, so "host:abc" becomes host:9100.
     */
    fun port(s: com.velrovel.souqpulse.presentation.viewmodel.PosSettings): Int =
        s.networkIpPort.substringAfter(":", "9100").trim().toIntOrNull() ?: 9100

    /** Short human line describing the chosen connection. */
    fun describe(s: com.velrovel.souqpulse.presentation.viewmodel.PosSettings): String = when (kind(s)) {
        NETWORK -> "${host(s)}:${port(s)}"
        COM -> "${s.printerComPort.ifBlank { "COM —" }} · ${s.printerBaud}"
        BLUETOOTH -> "Bluetooth · ${s.printerComPort.ifBlank { "—" }}"
        else -> s.selectedPrinterName
    }

    /**
     * Whether the bill printer the current bill would go to is the configured
     * label printer.
     *
     * Only checked for page-paper bills or USB/spooler bills; ESC/POS network,
     * COM and Bluetooth receipts stay on their own transport. With no bill
     * printer name set, the system default printer is compared instead.
     */
    fun billPrinterIsLabelPrinter(
        s: com.velrovel.souqpulse.presentation.viewmodel.PosSettings,
        pagePaper: Boolean
    ): Boolean {
        val label = s.labelPrinterName.trim()
        // No label printer set, or a receipt on network/COM/Bluetooth paper, can never collide
        // with the label printer.
        if (label.isEmpty() || (!pagePaper && kind(s) != USB)) return false
        val target = s.selectedPrinterName.trim()
            .ifEmpty { runCatching { PrintServiceLookup.lookupDefaultPrintService()?.name }.getOrNull().orEmpty() }
        // Matching is loose in both directions, so a bill printer "Label (Copy 1)" matches a label
        // printer "label" and vice versa; an empty target never matches.
        return target.isNotEmpty() &&
            (target.equals(label, ignoreCase = true) ||
                target.contains(label, ignoreCase = true) ||
                label.contains(target, ignoreCase = true))
    }

    /**
     * The one door every module sends paper through. RemotePrint gets the
     * bytes first; when it does not take the job, they print here.
     */
    fun send(bytes: ByteArray, s: com.velrovel.souqpulse.presentation.viewmodel.PosSettings): Pair<Boolean, String> =
        RemotePrint.forwardRaw(bytes, s) ?: sendLocal(bytes, s)

    /** Prints on this machine over the chosen transport. */
    fun sendLocal(bytes: ByteArray, s: com.velrovel.souqpulse.presentation.viewmodel.PosSettings): Pair<Boolean, String> = when (kind(s)) {
        // COM and Bluetooth take the same serial path, since a paired Bluetooth printer is reached
        // through its serial port name.
        NETWORK -> sendNetwork(bytes, host(s), port(s))
        COM -> sendSerial(bytes, s.printerComPort, s.printerBaud)
        BLUETOOTH -> sendSerial(bytes, s.printerComPort, s.printerBaud)
        else -> EscPosHardwarePrinter.sendRawBytes(
            bytes,
            USB,
            s.networkIpPort,
            s.selectedPrinterName
        )
    }

    /**
     * Reports only whether the chosen printer looks reachable or present; nothing is printed.
     */
    fun check(s: com.velrovel.souqpulse.presentation.viewmodel.PosSettings): Boolean = when (kind(s)) {
        NETWORK -> runCatching {
            // A connection that opens within 1.5 s counts as reachable and is closed at once.
            Socket().use { it.connect(InetSocketAddress(host(s), port(s)), 1500) }
            true
        }.getOrDefault(false)
        // The saved port must appear in the current port list, compared case-insensitively; a
        // blank port is always false.
        COM, BLUETOOTH ->
            s.printerComPort.substringBefore(" ").trim().isNotBlank() &&
                ports().any { it.name.equals(s.printerComPort.substringBefore(" ").trim(), ignoreCase = true) }
        else -> runCatching {
            // A named printer must match an installed service; with no name, any
            // installed or default service will do.
            val services = PrintServiceLookup.lookupPrintServices(null, null) ?: emptyArray()
            if (s.selectedPrinterName.isNotBlank()) {
                // A substring match, so a short saved name can match several installed services.
                services.any { it.name.contains(s.selectedPrinterName, ignoreCase = true) }
            } else {
                services.isNotEmpty() || PrintServiceLookup.lookupDefaultPrintService() != null
            }
        }.getOrDefault(false)
    }

    fun sendNetwork(bytes: ByteArray, host: String, port: Int): Pair<Boolean, String> {
        // A blank host is rejected before any connection attempt.
        if (host.isBlank()) return false to "No printer IP address"
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), 2500)
                socket.soTimeout = 5000
                socket.getOutputStream().apply {
                    write(bytes)
                    flush()
                }
            }
            true to "$host:$port"
        } catch (e: Exception) {
            // Failure messages keep host:port in front of the exception text so the user sees
            // which target failed.
            false to "$host:$port — ${e.localizedMessage ?: e.toString()}"
        }
    }

    /**
     * One lock for the whole object, so jobs to different serial ports also wait for each other.
     */
    private val serialLock = Any()

    /**
     * Writes a whole receipt to a serial port and waits briefly for it to leave
     * before the port is closed, so the tail of the job is not cut off.
     */
    fun sendSerial(bytes: ByteArray, portName: String, baud: Int): Pair<Boolean, String> {
        // "COM5 Bluetooth" becomes "COM5"; only the text before the first space names the port.
        val name = portName.substringBefore(" ").trim() // stored as "COM5" possibly with a suffix after a space
        if (name.isBlank()) return false to "No COM port chosen"
        // Only one job writes to a serial port at a time, so receipts never interleave.
        synchronized(serialLock) {
            val p: SerialPort = SerialPort.getCommPort(name)
            try {
                // Frames are fixed at 8 data bits, one stop bit and no parity; only the baud rate
                // comes from settings.
                p.setComPortParameters(baud, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY)
                // Blocking writes, each bounded by 8 s, so a stalled port cannot hang
                // the print thread forever.
                p.setComPortTimeouts(SerialPort.TIMEOUT_WRITE_BLOCKING, 0, 8000)
                if (!p.openPort(1500)) {
                    return false to "Cannot open $name (printer off, not paired, or used by another program)"
                }
                // Push the receipt out in slices and stop the moment the port gives up.
                var sent = 0
                while (sent < bytes.size) {
                    // A 2500-byte receipt goes out as 1024, 1024 and 452 bytes, each written from
                    // offset sent.
                    val chunk = minOf(1024, bytes.size - sent)
                    val written = p.writeBytes(bytes, chunk, sent)
                    // A zero or negative count ends the job at once, and the finally block still
                    // closes the port.
                    if (written <= 0) return false to "Printer stopped taking data on $name"
                    sent += written
                }
                // Give the bytes a moment to clock onto the cable before the port closes;
                // closing the instant the last write returns is what cuts the tail off.
                Thread.sleep(150)
                // Returning inside the try still runs finally, so the port is closed on success,
                // failure and exception alike.
                return true to name
            } catch (t: Throwable) {
                return false to "$name — ${t.message ?: t.toString()}"
            } finally {
                // Errors while closing are ignored so they cannot replace the result already
                // returned.
                runCatching { p.closePort() }
            }
        }
    }

    /** Open the Windows settings page where the Bluetooth printer is paired. */
    fun openBluetoothSettings() {
        runCatching {
            // The empty string fills start's window-title argument, so the settings URI is treated
            // as the target to open; any failure to launch is swallowed.
            ProcessBuilder("cmd", "/c", "start", "", "ms-settings:bluetooth").start()
        }
    }
}
