/*
 * Records the chosen render backend in memory through Diagnostics and on disk with host facts.
 */
package com.velrovel.souqpulse.desktop

import androidx.compose.ui.window.FrameWindowScope

import com.velrovel.souqpulse.utils.Diagnostics

import java.awt.Toolkit
import java.io.File

/**
 * Records which graphics API Compose Desktop chose plus runtime facts:
 * stores the API in Diagnostics and writes a one-line render.log into
 * the appDir. Write failures are ignored.
 */
internal fun logRenderEnvironment(windowScope: FrameWindowScope) {
    val renderApi = windowScope.window.renderApi.toString()
    // Set before the write, so Diagnostics keeps the value even when the file cannot be written.
    Diagnostics.renderApi = renderApi
    // Any exception from the write is swallowed here and never reaches the caller.
    runCatching {
        // writeText replaces the file, so it holds only the latest line.
        File(appDir, "render.log").writeText(
            buildString {
                append("renderApi=$renderApi")
                append("  os=${System.getProperty("os.name")}")
                append("  cpus=${Runtime.getRuntime().availableProcessors()}")
                // Integer division truncates, so 536870911 bytes gives 511.
                append("  maxHeapMB=${Runtime.getRuntime().maxMemory() / (1024 * 1024)}")
                appendLine("  screen=${Toolkit.getDefaultToolkit().screenSize}")
            },
        )
    }
}
