/*
 * Starts a second copy of the app whose user.home points at a disposable demo folder, so it gets
 * its own settings apart from the running copy. launch wipes and recreates that folder and writes
 * a shop profile into it. It then spawns the installed EXE if AutoStart.appExe finds one, or
 * otherwise a java command on the current classpath. The child process detects its role through
 * isDemo. Any exception along the way turns launch's result into false.
 */
package com.velrovel.souqpulse.utils

import java.io.File
import java.util.Properties

/**
 * Launches a separate, throwaway instance of the app for demos.
 *
 * The instance runs under a fresh demo HOME (~/.gpos-demo-home) with a seeded
 * "Al Waha Supermarket" auth.properties, so it runs alongside the real app and
 * keeps its data apart from the real account. The demo home is disposable.
 *
 * A demo instance is recognised by the `-Dgpos.demo=1` flag.
 */
object DemoMode {

    /**
     * Used only by the java fallback, so it must name the entry point class on the current
     * classpath.
     */
    private const val MAIN_CLASS = "com.velrovel.souqpulse.desktop.MainKt"

    /** True only when running as the demo instance (the `-Dgpos.demo=1` flag). */
    fun isDemo(): Boolean = System.getProperty("gpos.demo") == "1"

    /** The disposable demo HOME directory. */
    fun demoHome(): File = File(System.getProperty("user.home"), ".gpos-demo-home")

    /**
     * Re-seeds a fresh demo home and launches a new instance alongside the running app.
     *
     * Uses the installed EXE when present; otherwise falls back to a `java` launch with
     * `-Duser.home=<demo home> -Dgpos.demo=1` on the same classpath.
     *
     * @return `true` if the demo process was started, `false` on any failure.
     */
    fun launch(): Boolean = runCatching {
        // Fresh, throwaway home every time.
        val home = demoHome().also {
            // The result of deleteRecursively is ignored, so a partly failed delete can leave
            // files from an earlier demo run.
            if (it.exists()) it.deleteRecursively()
            it.mkdirs()
        }
        val dir = File(home, ".souqpulse").also { it.mkdirs() }

        // Fictitious demo shop profile.
        val auth = File(dir, "auth.properties")
        val p = Properties().apply {
            mapOf(
                "companyName" to "Al Waha Supermarket (Demo)",
                "email" to "demo@gpos.example",
                "phoneNumber" to "+968 9123 4567",
                "address" to "Al Khoud, Seeb, Muscat",
                "crNumber" to "1234567",
                // Placeholder hashes; the values are not real credentials.
                "passwordHash" to "x",
                "pinHash" to "x"
            ).forEach { (k, v) -> setProperty(k, v) }
        }
        // Properties.store writes a header comment and a timestamp. The use block closes the file
        // before the child process is started.
        auth.outputStream().use { p.store(it, "GPOS demo shop") }

        // Launch alongside the real app. Prefer the installed EXE;
        // fall back to a `java` launch on the current classpath.
        val exe = AutoStart.appExe()
        val pb = if (exe != null) {
            // The EXE gets the demo HOME and demo flag through JAVA_TOOL_OPTIONS.
            ProcessBuilder(exe).apply {
                // The quotes keep a home path that contains spaces together as one option. The
                // assignment replaces any JAVA_TOOL_OPTIONS the child would otherwise inherit from
                // this process.
                environment()["JAVA_TOOL_OPTIONS"] =
                    "-Duser.home=\"${home.absolutePath}\" -Dgpos.demo=1"
            }
        } else {
            val java = File(System.getProperty("java.home"), "bin/java").absolutePath
            // Each argument is its own argv entry, so this path needs no quotes.
            ProcessBuilder(
                java,
                "-Duser.home=${home.absolutePath}",
                "-Dgpos.demo=1",
                "-cp", System.getProperty("java.class.path"),
                MAIN_CLASS
            )
        }
        // start throws if the program cannot be run, and runCatching turns that into false.
        pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        // True only means the process was spawned, not that the app started successfully.
        true
    }.getOrDefault(false)
}
