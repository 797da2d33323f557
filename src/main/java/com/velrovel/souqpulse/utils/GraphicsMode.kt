/*
 * Saves the window drawing choice in a properties file and turns it into skiko system properties
 * before the window is made. `applyAtStartup` runs first: it revisits an auto switch made under an
 * older rule, then reads `mode` and sets `softwareNow`, which later calls check. `noteFreeze`
 * receives long pauses with their stacks. When `isDrawingFreeze` places the stack in the GPU
 * redraw path, it records `autoSoftware`, which only takes effect at the next startup. Every
 * property access reloads the file, so only `softwareNow` lives in memory.
 */
package com.velrovel.souqpulse.utils

import java.io.File
import java.util.Properties

/**
 * How the app draws its window: with the graphics card, the processor
 * (software), or automatically.
 *
 * The choice is saved in a file and applied at startup, before the window
 * opens. After two seconds frozen in the card's drawing step, auto mode
 * switches to software by itself.
 */
object GraphicsMode {
    const val AUTO = "AUTO"
    const val GPU = "GPU"
    const val SOFTWARE = "SOFTWARE"

    private val file: File
        get() = File(File(System.getProperty("user.home"), ".souqpulse"), "graphics.properties")

    private fun load(): Properties {
        val p = Properties()
        // Read and write errors are swallowed, so a missing or unreadable file gives empty
        // properties and `mode` falls back to AUTO.
        runCatching { if (file.exists()) file.inputStream().use { p.load(it) } }
        return p
    }

    private fun store(p: Properties) {
        runCatching {
            file.parentFile?.mkdirs()
            file.outputStream().use { p.store(it, "GPOS window drawing (graphics card or processor)") }
        }
    }

    /**
     * The stored value is matched case-insensitively, so "gpu" reads as GPU, and any unknown value
     * reads as AUTO. The setter stores whatever string it is given.
     */
    var mode: String
        get() = load().getProperty("mode", AUTO).uppercase().let {
            if (it in listOf(AUTO, GPU, SOFTWARE)) it else AUTO
        }
        set(v) { load().apply { setProperty("mode", v) }.let(::store) }

    /** True when automatic mode decided software drawing on its own. */
    val autoSoftware: Boolean get() = load().getProperty("autoSoftware") == "true"

    /** True when the window is being drawn in software this run. */
    @Volatile var softwareNow: Boolean = false
        private set

    fun applyAtStartup() {
        // On Windows, don't wait for vsync on immediate redraws.
        if (System.getProperty("os.name")?.startsWith("Windows") == true) {
            System.setProperty("skiko.rendering.windows.waitForFrameVsyncOnRedrawImmediately", "false")
        }
        undoSetupSwitch()
        val m = mode
        // In AUTO mode, software is used only if an earlier run recorded `autoSoftware`.
        softwareNow = m == SOFTWARE || (m == AUTO && autoSoftware)
        // A `skiko.renderApi` value set before this call is left as it is.
        if (softwareNow && System.getProperty("skiko.renderApi") == null) {
            System.setProperty("skiko.renderApi", "SOFTWARE_FAST")
        }
    }

    /**
     * Stamped with every auto switch; `undoSetupSwitch` treats any other stored value as an older
     * rule.
     */
    private const val RULE = "2"

    /**
     * Records a long pause with its stack. Only a pause inside the card's
     * drawing step, in auto mode, lasting at least two seconds, switches auto
     * mode to software. Only once.
     */
    fun noteFreeze(ms: Long, stack: String) {
        // Pauses under 2000 ms are ignored, as are pauses while already in software or outside
        // AUTO. For example, 2500 ms passes and is recorded as "2.5 s".
        if (ms < 2000 || softwareNow || mode != AUTO) return
        if (!isDrawingFreeze(stack)) return
        // An existing `autoSoftware=true` is left untouched, so the switch and its reason are
        // written only once.
        load().let { p ->
            if (p.getProperty("autoSoftware") == "true") return
            p.setProperty("autoSoftware", "true")
            p.setProperty("reason", "graphics card froze the screen ${ms / 1000.0} s")
            p.setProperty("rule", RULE)
            store(p)
        }
    }

    /** True when the stack is in the card's drawing step, not in making the window. */
    internal fun isDrawingFreeze(stack: String): Boolean {
        val inGpu = stack.contains("glFinish") || stack.contains("OpenGLRedrawer") ||
            stack.contains("Direct3DRedrawer") || stack.contains("OpenGLApi")
        val setup = stack.contains("chooseAdapter") || stack.contains("createRedrawer") ||
            stack.contains("findNextWorkingRenderApi") || stack.contains("Redrawer.<init>")
        // Setup frames win: a stack that has `glFinish` under `createRedrawer` counts as setup,
        // not drawing.
        return inGpu && !setup
    }

    /**
     * If auto mode switched to software under an older rule, switch back when
     * the log had pauses in drawing and none of them was in the drawing step
     * itself. Runs once per rule.
     */
    private fun undoSetupSwitch() {
        runCatching {
            load().let { p ->
                if (p.getProperty("autoSoftware") != "true" || p.getProperty("rule") == RULE) return
                // A missing perf.log reads as empty text. That gives one chunk with no GPU
                // markers, so nothing is undone.
                val log = java.io.File(file.parentFile, "perf.log").let { if (it.exists()) it.readText() else null } ?: ""
                // Splits the log before each line that starts with a timestamp and "screen
                // frozen", so each chunk holds one freeze with its stack. Only chunks that name
                // GPU frames are kept.
                val gpuFreezes = log.split(Regex("(?m)^(?=\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d  screen frozen)"))
                    .filter { "Redrawer" in it || "glFinish" in it || "OpenGLApi" in it }
                if (gpuFreezes.isNotEmpty() && gpuFreezes.none { isDrawingFreeze(it) }) {
                    p.setProperty("autoSoftware", "false")
                    p.setProperty("reason", "back to the graphics card: the earlier pause was only the window setup at start")
                }
                // The rule is stamped whether or not the switch was undone, so this check runs
                // only once per rule.
                p.setProperty("rule", RULE)
                store(p)
            }
        }
    }
}
