/*
 * Integrates the packaged app with Windows. sync adds or removes a per-user Run registry entry
 * that points at the running executable. installThenReopen writes and starts a PowerShell script
 * that runs an installer, waits for it, then relaunches the app. Both locate the executable
 * through appExe, and sync does nothing off Windows or when the app is unpackaged.
 */
package com.velrovel.souqpulse.utils

import java.io.File

/** Launches GPOS with Windows, as the CURRENT USER, at logon. */
object AutoStart {

    private val isWindows = System.getProperty("os.name", "").startsWith("Windows", ignoreCase = true)
    private const val RUN_KEY = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
    private const val NAME = "GPOS"

    /** Full path of the running app's EXE (only when packaged with jpackage). */
    fun appExe(): String? =
        System.getProperty("jpackage.app-path")?.takeIf { File(it).isFile }

    /** Add or remove the current-user autostart entry. Silent; never crashes the caller. */
    fun sync(enabled: Boolean) {
        if (!isWindows) return
        val exe = appExe() ?: return
        runCatching {
            // With /f, reg add overwrites an existing value and reg delete skips its confirmation
            // prompt, so neither call waits for input.
            val cmd = if (enabled) {
                // Quoted path so paths with spaces are fine.
                listOf("reg", "add", RUN_KEY, "/v", NAME, "/t", "REG_SZ", "/d", "\\\"$exe\\\"", "/f")
            } else {
                listOf("reg", "delete", RUN_KEY, "/v", NAME, "/f")
            }
            val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
            // Draining the merged output before waitFor keeps the child process from blocking on a
            // full pipe buffer.
            p.inputStream.readBytes()
            p.waitFor()
        }
    }

    /**
     * Auto-update helper: write a script that RUNS the installer, waits for it to end, then launches GPOS
     * again with NO further click.
     */
    fun installThenReopen(installer: File): Boolean {
        val exe = appExe() ?: """C:\Program Files\GPOS\GPOS.exe"""
        val script = File(installer.parentFile, "gpos-update.ps1")
        // PowerShell single-quoted literal.
        fun q(s: String) = "'" + s.replace("'", "''") + "'"
        // q doubles embedded single quotes, so a path containing it's is written as 'it''s'. Lines
        // end in CRLF.
        script.writeText(
            "Start-Process -FilePath ${q(installer.absolutePath)} -Wait\r\n" +
            "Start-Sleep -Seconds 2\r\n" +
            "if (Test-Path ${q(exe)}) { Start-Process -FilePath ${q(exe)} }\r\n",
            Charsets.UTF_8,
        )
        // Returns true as soon as PowerShell starts, because the install and relaunch happen later
        // in that detached process. A failure to start yields false.
        return runCatching {
            ProcessBuilder("powershell", "-NoProfile", "-ExecutionPolicy", "Bypass",
                "-WindowStyle", "Hidden", "-File", script.absolutePath).start()
            true
        }.getOrDefault(false)
    }
}
