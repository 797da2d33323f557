/*
 * Finds this computer's name, maker, model, processor and memory for the LAN presence reply. On
 * Windows the maker, model and processor come from the registry through reg, elsewhere from the
 * Linux /sys and /proc files; memory comes from the JVM. It is read once and kept, because the
 * presence reply asks for it on every probe.
 */
package com.velrovel.souqpulse.utils

import java.io.File
import java.lang.management.ManagementFactory
import java.net.InetAddress
import java.util.concurrent.TimeUnit

object PcModel {

    private val cached: PcInfo by lazy { read() }

    /** This computer's details. */
    fun info(): PcInfo = cached

    private fun read(): PcInfo {
        val windows = System.getProperty("os.name").orEmpty().startsWith("Windows", ignoreCase = true)
        val name = System.getenv("COMPUTERNAME")
            ?: runCatching { InetAddress.getLocalHost().hostName }.getOrNull() ?: ""
        val make: String
        val model: String
        val cpu: String
        if (windows) {
            make = reg("HKLM\\HARDWARE\\DESCRIPTION\\System\\BIOS", "SystemManufacturer")
            model = reg("HKLM\\HARDWARE\\DESCRIPTION\\System\\BIOS", "SystemProductName")
            cpu = reg("HKLM\\HARDWARE\\DESCRIPTION\\System\\CentralProcessor\\0", "ProcessorNameString")
                .ifBlank { System.getenv("PROCESSOR_IDENTIFIER").orEmpty() }
        } else {
            make = text("/sys/class/dmi/id/sys_vendor")
            model = text("/sys/class/dmi/id/product_name")
            cpu = runCatching {
                File("/proc/cpuinfo").readLines()
                    .firstOrNull { it.startsWith("model name") || it.startsWith("Model") }
                    ?.substringAfter(':')?.trim()
            }.getOrNull().orEmpty()
        }
        val bytes = runCatching {
            (ManagementFactory.getOperatingSystemMXBean() as com.sun.management.OperatingSystemMXBean).totalMemorySize
        }.getOrDefault(0L)
        // Rounded to whole gigabytes, so 15.8 GB usable shows as 16.
        val ramGb = Math.round(bytes / (1024.0 * 1024.0 * 1024.0)).toInt()
        return PcInfo(name.trim(), make, model, cpu.replace(Regex("\\s+"), " "), ramGb)
    }

    /** One REG_SZ value, or "" when reg is missing or the value is not there. */
    private fun reg(key: String, value: String): String = try {
        val p = ProcessBuilder("reg", "query", key, "/v", value).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor(3, TimeUnit.SECONDS)
        Regex("""$value\s+REG_SZ\s+(.+)""").find(out)?.groupValues?.get(1)?.trim().orEmpty()
    } catch (e: Exception) {
        ""
    }

    private fun text(path: String): String = runCatching { File(path).readText().trim() }.getOrDefault("")
}
