/*
 * Watches the Swing event thread for freezes and builds a plain-text system and freeze report.
 * startFreezeWatch runs a background loop that posts heartbeat tasks and measures how long ago one
 * last ran. When a stall ends, it passes the duration and a captured UI stack to addFreeze.
 * addFreeze updates the counters, keeps the six newest entries, notifies GraphicsMode and the
 * throttled onFreeze hook, and appends to perf.log. systemInfo and report read that shared state
 * from any thread, which is why the counters are volatile and the list is a concurrent deque.
 */
package com.velrovel.souqpulse.utils

import com.sun.management.OperatingSystemMXBean
import java.awt.EventQueue
import java.awt.Toolkit
import java.io.File
import java.lang.management.ManagementFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.TimeUnit

/**
 * Lightweight diagnostics.
 *
 *  • A daemon thread pings the Swing event thread every 250 ms. If it stops
 *    answering for more than 1.2 s, the freeze is counted and pinned to what
 *    the UI thread was doing.
 *  • ~/.souqpulse/perf.log records the freezes; [report] carries the last ones.
 *
 * Every failure in here is swallowed, so diagnostics never crash the till.
 */
object Diagnostics {
    /** Graphics engine this run actually got, shown in the system sheet. */
    @Volatile var renderApi: String = ""

    /**
     * Recomputed on every access; note and addFreeze both apply the same 512 000-byte reset before
     * appending.
     */
    private val logFile: File
        get() = File(File(System.getProperty("user.home"), ".souqpulse"), "perf.log")

    /**
     * Holds the newest freeze first; addFreeze trims it to six entries, and report joins them in
     * that order.
     */
    private val freezes = ConcurrentLinkedDeque<String>()
    @Volatile private var freezeCount = 0
    /**
     * Longest freeze in milliseconds; zero means none yet, which hides the "(longest …)" suffix in
     * systemInfo.
     */
    @Volatile private var longestMs = 0L
    private val started = System.currentTimeMillis()
    /**
     * Creates a new formatter on each call, since SimpleDateFormat is not thread-safe and this
     * runs from both the watch thread and outside callers.
     */
    private fun now() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())

    /** Run after a freeze, at most once every 10 minutes. */
    @Volatile var onFreeze: () -> Unit = {}
    /**
     * Wall-clock time of the last onFreeze call; because it starts at zero, the first freeze
     * always triggers the hook.
     */
    @Volatile private var lastSent = 0L

    /** Appends a time-stamped line to perf.log; the log is emptied once it passes 512 000 bytes. */
    fun note(text: String) {
        try {
            // The size check comes before the append, so the file can pass 512 000 bytes by one
            // entry and is then emptied on the next write.
            logFile.apply { parentFile?.mkdirs(); if (length() > 512_000) writeText("") }
                .appendText("${now()}  $text\n\n")
        } catch (e: Exception) {
        }
    }

    @Volatile private var watching = false
    /**
     * Nanosecond time at which the event thread last ran a heartbeat task; it is written on the
     * event thread and read by the watch thread.
     */
    @Volatile private var beat = System.nanoTime()

    /**
     * Starts a daemon thread that pings the Swing event thread every 250 ms and
     * records a freeze once it stops answering for more than 1.2 s. Does nothing
     * when already started; the thread ends when interrupted.
     */
    fun startFreezeWatch() {
        if (watching) return
        watching = true
        Thread(watch@{
            // Wall-clock start of the current stall, or zero while the event thread is responsive.
            var stuckSince = 0L
            var reported = false
            var lastStack = ""
            while (true) {
                try {
                    Thread.sleep(250)
                    // The posted task has usually not run yet when the next line reads beat, so a
                    // healthy thread shows about 250 ms, measured from the previous ping.
                    EventQueue.invokeLater { beat = System.nanoTime() }
                    val ms = (System.nanoTime() - beat) / 1_000_000
                    if (ms > 1_200) {
                        // Back-dates the start by the gap already seen: if beat is 1 450 ms old at
                        // wall time 10 000, stuckSince becomes 8 550.
                        if (stuckSince == 0L) stuckSince = System.currentTimeMillis() - ms
                        // The stack is taken once per stall, at the first over-threshold check, so
                        // it shows what blocked the thread rather than where it was on recovery.
                        if (!reported) { reported = true; lastStack = uiThreadStack() }
                    } else if (stuckSince != 0L) {
                        // Continuing the example, a recovery seen at 11 790 records a freeze of 3
                        // 240 ms.
                        val lasted = System.currentTimeMillis() - stuckSince
                        addFreeze(lasted, lastStack)
                        stuckSince = 0L; reported = false; lastStack = ""
                    }
                } catch (e: InterruptedException) {
                    // Interruption is the only way out of the loop; any other throwable is
                    // ignored, so one bad iteration does not end the watch.
                    return@watch
                } catch (e: Throwable) {
                    // keep watching
                }
            }
        }, "GPOS-freeze-watch").apply { isDaemon = true; priority = Thread.MIN_PRIORITY; start() }
    }

    /**
     * What the Swing event thread is doing right now: its first 6 frames plus
     * the app's own ones, at most 28 lines.
     */
    private fun uiThreadStack(): String {
        // Matches by thread-name prefix; if several threads match, the first in the map's
        // iteration order is used.
        val edt = Thread.getAllStackTraces().entries.firstOrNull { it.key.name.startsWith("AWT-EventQueue") }
            ?: return "(UI thread not found)"
        // Keeps the top six frames for context plus every deeper frame from the app's package,
        // then caps the result at 28 lines; class names are cut to the part after "souqpulse.".
        return edt.value.withIndex()
            .filter { (i, f) -> i < 6 || f.className.startsWith("com.velrovel") }
            .take(28)
            .joinToString("\n") { (_, f) -> "    at ${f.className.substringAfterLast("souqpulse.")}.${f.methodName}(${f.fileName}:${f.lineNumber})" }
    }

    private fun addFreeze(ms: Long, stack: String) {
        freezeCount++
        if (ms > longestMs) longestMs = ms
        // Shows the duration in seconds to one decimal, so 3 240 ms becomes "3.2 s".
        val line = "${now()}  screen frozen ${"%.1f".format(Locale.US, ms / 1000.0)} s\n$stack"
        freezes.addFirst(line)
        // Drops the oldest entries from the tail until six remain.
        while (freezes.size > 6) freezes.pollLast()
        // Let the graphics mode see the freeze.
        try {
            // Exceptions from GraphicsMode are ignored so the hook and the log write below still
            // run.
            GraphicsMode.noteFreeze(ms, stack)
        } catch (e: Exception) {
        }
        // Run onFreeze at most once every 10 minutes.
        val nowMs = System.currentTimeMillis()
        // 600 000 ms is ten minutes; a freeze inside that window is still counted and logged but
        // does not call the hook.
        if (nowMs - lastSent > 600_000) {
            lastSent = nowMs
            try {
                onFreeze()
            } catch (e: Exception) {
            }
        }
        try {
            // Uses the same reset-then-append as note, writing the freeze line and its stack as
            // one entry.
            logFile.apply { parentFile?.mkdirs(); if (length() > 512_000) writeText("") }
                .appendText(line + "\n\n")
        } catch (e: Exception) {
        }
    }

    /** Processor name from the Windows registry, else from the environment. */
    private val cpuName: String by lazy {
        (try {
            // Runs the Windows reg tool; if starting it throws or no line matches, the value falls
            // back to the environment variable, then to "?". The output is read to the end before
            // waiting up to three seconds for exit.
            ProcessBuilder("reg", "query",
                "HKLM\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0",
                "/v", "ProcessorNameString").redirectErrorStream(true).start()
                .let { p -> p.inputStream.bufferedReader().readText().also { p.waitFor(3, TimeUnit.SECONDS) } }
                .let { Regex("""ProcessorNameString\s+REG_SZ\s+(.+)""").find(it)?.groupValues?.get(1)?.trim() }
        } catch (e: Exception) {
            null
        }) ?: System.getenv("PROCESSOR_IDENTIFIER") ?: "?"
    }

    /** System sheet — processor, memory, graphics, screen, database size. */
    fun systemInfo(): String {
        val rt = Runtime.getRuntime()
        // Null when the platform bean is not the com.sun extension, which turns the memory and CPU
        // lines into "?".
        val os = runCatching { ManagementFactory.getOperatingSystemMXBean() as? OperatingSystemMXBean }.getOrNull()
        val mb = 1_048_576
        // Sums every file in the data folder whose name starts with the database name, in whole
        // megabytes, so 3 500 000 bytes shows as 3 MB; a missing folder gives 0.
        val dbMb = File(System.getProperty("user.home"), ".souqpulse")
            .listFiles()?.filter { it.name.startsWith("souqpulse_pos.db") }?.sumOf { it.length() }?.let { it / mb } ?: 0L
        val screen = runCatching { Toolkit.getDefaultToolkit().screenSize.let { "${it.width}x${it.height}" } }.getOrDefault("?")
        return listOf(
            "GPOS 1.9.91  ·  up ${(System.currentTimeMillis() - started) / 60_000} min",
            "Graphics: ${renderApi.ifBlank { "?" }}  ·  mode ${GraphicsMode.mode}${if (GraphicsMode.autoSoftware) " (switched to processor after a graphics-card freeze)" else ""}",
            "Processor: $cpuName  ·  ${rt.availableProcessors()} cores",
            "Memory: ${if (os != null) "${os.totalPhysicalMemorySize / mb} MB total, ${os.freePhysicalMemorySize / mb} MB free" else "?"}" +
                "  ·  GPOS uses ${(rt.totalMemory() - rt.freeMemory()) / mb} of ${rt.maxMemory() / mb} MB",
            "CPU now: ${if (os != null) "${(os.systemCpuLoad * 100).toInt()}% (GPOS ${(os.processCpuLoad * 100).toInt()}%)" else "?"}",
            "Screen: $screen  ·  ${System.getProperty("os.name")} ${System.getProperty("os.version")}  ·  database $dbMb MB",
            "Screen freezes since start: $freezeCount" + if (longestMs > 0) " (longest ${"%.1f".format(Locale.US, longestMs / 1000.0)} s)" else ""
        ).joinToString("\n")
    }

    /**
     * Cut to 12 000 characters, which can drop the end of the oldest freezes because they are
     * listed last.
     */
    fun report(): String =
        (systemInfo() + if (freezes.isEmpty()) "" else
            "\n\nLast freezes:\n" + freezes.joinToString("\n\n")).take(12_000)
}
