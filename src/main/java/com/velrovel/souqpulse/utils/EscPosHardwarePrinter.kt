/*
 * Routes receipts, test prints and cash-drawer pulses to printer hardware. Thermal receipts become
 * ESC/POS bytes that are handed to PrinterLink. A4/A5 invoices are rendered to page images, then
 * either forwarded through RemotePrint or spooled through the Java print API by printPages.
 * sendRawBytes tries a TCP socket and the OS print spooler in an order set by the interface type,
 * and each helper returns null on failure so the next route can run. The only shared state is
 * cachedPrintService, which trySystemPrinter fills after choosing a spooler service and clears
 * when spooling throws.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import java.awt.image.BufferedImage
import java.awt.print.Printable
import java.awt.print.PrinterJob
import java.net.InetSocketAddress
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.print.DocFlavor
import javax.print.PrintService
import javax.print.PrintServiceLookup
import javax.print.SimpleDoc
import javax.print.attribute.HashPrintRequestAttributeSet
import javax.print.attribute.standard.JobName
import javax.print.attribute.standard.JobSheets
import javax.print.attribute.standard.MediaPrintableArea
import javax.print.attribute.standard.MediaSizeName
import javax.print.attribute.standard.OrientationRequested

object EscPosHardwarePrinter {
    /**
     * Holds the last spooler service trySystemPrinter used, so later calls with a blank or
     * unmatched printer name reuse it before the OS default. It is reset to null whenever spooling
     * throws, which forces a fresh lookup on the next call.
     */
    private var cachedPrintService: PrintService? = null

    /**
     * Tests the printer TCP connection or OS spooler to see if it is successfully reachable/available.
     */
    fun checkPrinterConnection(
        interfaceType: String,
        networkIpPort: String
    ): Boolean {
        // Splits the "host:port" text at colons. A value with no colon keeps the host and uses the
        // default port, and ":abc" falls back to both the default host and the default port
        // because the host is blank and the port is not numeric.
        val parts = networkIpPort.trim().split(":")
        val host = parts.getOrNull(0)?.trim()?.takeIf { it.isNotBlank() } ?: "192.168.1.100"
        val port = parts.getOrNull(1)?.toIntOrNull() ?: 9100

        // 1. Try network printer socket connection first
        try {
            val socket = Socket()
            socket.use {
                // Waits at most 1500 ms for the TCP handshake; a refused or timed-out connect
                // throws and drops through to the spooler check. use closes the socket on both the
                // early return and the exception.
                socket.connect(InetSocketAddress(host, port), 1500)
                if (socket.isConnected) return true
            }
        } catch (_: Exception) {
            // Fall through to system printer check
        }

        // 2. Try Java system print services
        return try {
            val flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE
            val defaultService = PrintServiceLookup.lookupDefaultPrintService()
            val services = PrintServiceLookup.lookupPrintServices(flavor, null)
            // Reports reachable when the OS names a default printer or any service accepting
            // auto-sensed byte arrays. No job is sent, so this shows only that a spooler service
            // exists, not that the device answers.
            defaultService != null || services.isNotEmpty()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Forwards raw, pre-built printer bytes to the selected printer. NETWORK tries the
     * socket first and then the system printer; every other type tries the system
     * printer first and then the socket.
     */
    fun sendRawBytes(
        bytes: ByteArray,
        interfaceType: String,
        networkIpPort: String,
        selectedPrinterName: String = ""
    ): Pair<Boolean, String> {
        val resolvedType = interfaceType.trim().uppercase()
        val parts = networkIpPort.trim().split(":")
        val host = parts.getOrNull(0)?.trim()?.takeIf { it.isNotBlank() } ?: "192.168.1.100"
        val port = parts.getOrNull(1)?.toIntOrNull() ?: 9100

        // Filled by tryNetworkPrinter's error callback so the final failure message can carry the
        // socket exception text.
        var socketError: String? = null

        // resolvedType is trimmed and upper-cased, so " network " also takes the socket-first
        // branch, and any other value, blank included, goes spooler-first. Each inner return
        // leaves sendRawBytes at the first route that succeeds.
        return when (resolvedType) {
            "NETWORK" -> {
                // The socket gets a 1000 ms connect timeout when tried first, versus 800 ms when
                // it is only the fallback after the spooler.
                tryNetworkPrinter(bytes, host, port, 1000) { ex -> socketError = ex }?.let { return it }
                trySystemPrinter(selectedPrinterName, bytes)?.let { return it }
                Pair(false, "Could not reach printer via NETWORK ($host:$port: ${socketError ?: "Not found"}) and no active System Printer was found.")
            }
            else -> {
                trySystemPrinter(selectedPrinterName, bytes)?.let { return it }
                tryNetworkPrinter(bytes, host, port, 800) { ex -> socketError = ex }?.let { return it }
                Pair(false, "Could not reach printer via $resolvedType ($host:$port: ${socketError ?: "Not found"}) and no active System Printer was found.")
            }
        }
    }

    /**
     * Main print job orchestrator. Prints a paper-format invoice as pages, or generates
     * ESC/POS bytes for a thermal receipt and sends them through [PrinterLink].
     */
    fun printReceipt(
        receiptData: ReceiptData,
        settings: PosSettings,
        openCashDrawer: Boolean = false, autoCut: Boolean = true
    ): Pair<Boolean, String> {
        // A4/A5 invoices are printed as rendered pages instead of ESC/POS bytes.
        if (receiptData.layout.paper.isPage) {
            // Page layouts bypass ESC/POS entirely, and the openCashDrawer flag is not passed on
            // along this path.
            return printA4(receiptData, settings.selectedPrinterName, a5 = receiptData.layout.paper == ReceiptPaper.A5)
        }
        // Generate ESC/POS bytes (with or without cash drawer pulse)
        val bytes = EscPosReceiptFormatter.generateEscPosCommandBytes(receiptData, openCashDrawer, autoCut)
        return PrinterLink.send(bytes, settings)
    }

    /**
     * Office-printer path: render the invoice to page images via [InvoicePdf], hand
     * them to [RemotePrint] if it takes them, otherwise spool them through the OS
     * print service via [printPages]. [Pair.first] false means rendering or printing failed.
     */
    fun printA4(receiptData: ReceiptData, printerName: String, a5: Boolean = false): Pair<Boolean, String> {
        // Rendering errors are caught here and turned into a failed pair carrying the exception
        // text, so callers get a result rather than a throw from InvoicePdf.
        val pages = try {
            InvoicePdf.renderPages(receiptData)
        } catch (e: Exception) {
            e.printStackTrace()
            return Pair(false, e.localizedMessage ?: e.toString())
        }
        // Forward the pages to a remote printer when one handles them.
        RemotePrint.forwardPages(pages, a5)?.let { return it }
        // Otherwise spool locally.
        return printPages(pages, printerName, a5)
    }

    /**
     * Prints pre-rendered page images through java.awt.print, choosing the printer by name and
     * requesting ISO A4 or A5 in portrait. It returns a pair whose message names the size and the
     * service actually used, and any exception becomes a failed pair.
     */
    fun printPages(pages: List<BufferedImage>, printerName: String, a5: Boolean = false): Pair<Boolean, String> {
        return try {
            val job = PrinterJob.getPrinterJob()
            job.jobName = "GPOS Invoice"
            if (printerName.isNotBlank()) {
                // The first service whose name equals or contains printerName, ignoring case,
                // wins. With no match or a blank name, the job keeps the default service that
                // getPrinterJob picked.
                val match = PrintServiceLookup.lookupPrintServices(null, null)
                    .firstOrNull { it.name.equals(printerName, ignoreCase = true) || it.name.contains(printerName, ignoreCase = true) }
                if (match != null) job.printService = match
            }
            // The same attribute set goes to both getPageFormat and print, so the page format and
            // the spooled job agree on media size and printable area. The printable-area query is
            // filtered by this set, and the area with the largest width times height in mm is
            // added. If the service offers none, nothing is added.
            val attrs = HashPrintRequestAttributeSet().apply {
                add(if (a5) MediaSizeName.ISO_A5 else MediaSizeName.ISO_A4)
                add(OrientationRequested.PORTRAIT)
                add(JobName("GPOS Invoice", null))
                // No cover page: Java asks the system for one unless told otherwise.
                add(JobSheets.NONE)
                // Use the chosen printer's own largest printable area for this size.
                (job.printService?.getSupportedAttributeValues(
                    javax.print.attribute.standard.MediaPrintableArea::class.java, null, this
                ) as? Array<MediaPrintableArea>)
                    ?.maxByOrNull { it.getWidth(MediaPrintableArea.MM) * it.getHeight(MediaPrintableArea.MM) }
                    ?.let { add(it) }
            }
            val pf = job.getPageFormat(attrs)
            job.setPrintable(Printable { g, pageFormat, pageIndex ->
                if (pageIndex >= pages.size) return@Printable Printable.NO_SUCH_PAGE
                // Draws on a copy of the Graphics so translate and scale do not leak into the
                // job's own context; the copy is disposed after drawing.
                val g2 = g.create() as java.awt.Graphics2D
                g2.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC)
                g2.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY)
                val img = pages[pageIndex]
                // Fit the whole page inside the printable (non-margin) area and
                // centre it horizontally, so nothing is cut off at the edges.
                val s = minOf(pageFormat.imageableWidth / img.width, pageFormat.imageableHeight / img.height)
                // Example: a 1240x1754 px image in a 540x780 point imageable area gives s =
                // min(0.4355, 0.4447) = 0.4355. The image then spans the full 540 width, so ox
                // equals imageableX, and it is about 764 tall. oy is not centred, so the leftover
                // space sits at the bottom.
                val ox = pageFormat.imageableX + (pageFormat.imageableWidth - img.width * s) / 2
                val oy = pageFormat.imageableY
                g2.translate(ox, oy)
                g2.scale(s, s)
                g2.drawImage(img, 0, 0, null)
                g2.dispose()
                Printable.PAGE_EXISTS
            }, pf)
            // Success here means print returned without throwing; the result message then reports
            // the service name, or "default" when none was set.
            job.print(attrs)
            Pair(true, "${if (a5) "A5" else "A4"} (${job.printService?.name ?: "default"})")
        } catch (e: Exception) {
            e.printStackTrace()
            Pair(false, e.localizedMessage ?: e.toString())
        }
    }

    /**
     * Directly forwards the open drawer pulse command to the hardware.
     */
    fun openCashDrawer(settings: PosSettings): Pair<Boolean, String> {
        // The pulse goes through the same PrinterLink route as receipts, so opening the drawer
        // depends on the same printer settings in PosSettings.
        val pulseBytes = EscPosReceiptFormatter.generateCashDrawerOpenPulseBytes()
        return PrinterLink.send(pulseBytes, settings)
    }

    /**
     * Sends a valid, brief test invoice to check printer health and pairing.
     */
    fun sendTestPrint(settings: PosSettings): Pair<Boolean, String> {
        val testDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date())
        val storeName = AppStrings.storeName(settings.language, settings.storeNameEn, settings.storeNameAr)

        // The fixed figures agree with each other: a subtotal of 1.0 plus 0.05 tax gives a total
        // of 1.05, and 2.0 paid leaves 0.95 change.
        val testReceiptData = ReceiptData(
            storeName = storeName,
            storeBranch = settings.branchLocation,
            vatin = settings.storeVatin,
            stationId = settings.stationId,
            cashierName = settings.cashierName,
            dateTime = testDate,
            items = listOf(
                CartItem(
                    id = 1L,
                    product = Product(
                        id = 1L,
                        barcode = "TEST-999",
                        name = "TEST PRODUCT / تجربة الطباعة",
                        price = 1.0,
                        category = "TEST",
                        stockQuantity = 99,
                        costPrice = 0.5
                    ),
                    quantity = 1
                )
            ),
            subtotal = 1.0,
            vatAmount = 0.05,
            totalAmount = 1.05,
            paymentMethod = "CASH",
            customerName = "TEST CUSTOMER",
            customerPhone = "+968 9000 0000",
            pointsRedeemed = 0,
            discountAmount = 0.0,
            pointsEarned = 1,
            currencySymbol = settings.currencySymbol,
            vatRatePercent = settings.vatRatePercent,
            language = settings.language,

            tenderedAmount = 2.0,
            changeDue = 0.95,
            // Honor the selected layout so the A4 Test Print button actually
            // emits an A4 page instead of the 80mm default.
            layout = settings.receiptLayout()
        )

        // The drawer is never pulsed by a test print, whatever the layout.
        return printReceipt(testReceiptData, settings, openCashDrawer = false)
    }

    /**
     * Helper to attempt spooling raw bytes via native OS Print Services (Javax).
     */
    private fun trySystemPrinter(
        selectedPrinterName: String,
        bytes: ByteArray
    ): Pair<Boolean, String>? {
        try {
            val flavor = DocFlavor.BYTE_ARRAY.AUTOSENSE
            val allServices = PrintServiceLookup.lookupPrintServices(flavor, null) ?: emptyArray()

            // Choice order: the first service whose name contains selectedPrinterName ignoring
            // case, then the cached service, then the OS default, then any byte-accepting service.
            // An unmatched name falls back through this chain rather than failing.
            val targetService = (if (selectedPrinterName.isNotBlank()) {
                allServices.find { it.name.contains(selectedPrinterName, true) }
            } else null)
                ?: cachedPrintService
                ?: PrintServiceLookup.lookupDefaultPrintService()
                ?: allServices.firstOrNull()

            if (targetService != null) {
                // Cached before printing; if createPrintJob or print throws, the catch clears it
                // again, so only a service that took a job without error stays cached.
                cachedPrintService = targetService
                val job = targetService.createPrintJob()
                val doc = SimpleDoc(bytes, flavor, null)
                job.print(doc, null)
                return Pair(true, "Sent ${bytes.size} bytes via System Printer (${targetService.name})")
            }
        } catch (_: Exception) {
            cachedPrintService = null // Reset cached broken service if spooling fails
        }
        // Returns null rather than a failed pair to tell sendRawBytes to try the next route. This
        // covers both finding no service and a spooling exception, whose message is discarded.
        return null
    }

    /**
     * Helper to attempt sending raw bytes over a TCP network socket.
     */
    private fun tryNetworkPrinter(
        bytes: ByteArray,
        host: String,
        port: Int,
        timeoutMs: Int,
        onError: (String) -> Unit
    ): Pair<Boolean, String>? {
        try {
            val socket = Socket()
            socket.use {
                // The timeout bounds only the connect; no timeout is set for the write. use closes
                // the socket even when write throws, and the exception then reaches the catch.
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                val outputStream = socket.getOutputStream()
                outputStream.write(bytes)
                outputStream.flush()
            }
            return Pair(true, "Successfully sent ${bytes.size} ESC/POS bytes to Network Printer ($host:$port)")
        } catch (e: Exception) {
            // Reports the error text through the callback and returns null, so the caller moves on
            // to its next route.
            onError(e.localizedMessage ?: e.toString())
        }
        return null
    }
}
