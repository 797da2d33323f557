/*
 * Keeps the chosen order sound in a properties file under a settable directory and plays it.
 * Settings are read from disk on every tone() or customPath() call, so a set takes effect on the
 * next play. Built-in tones are synthesised in memory as PCM. The custom tone plays a WAV that
 * pickCustom copies into the same directory and whose path it returns for storing through set.
 * Playback runs on a daemon thread, so play never blocks its caller.
 */
package com.velrovel.souqpulse.utils

import java.awt.GraphicsEnvironment
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Properties
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioSystem
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlin.math.sin

object OrderSound {
    /**
     * Volatile, so a change from another thread is seen by the next file access.
     */
    @Volatile var dir: File = File(System.getProperty("user.home"), ".souqpulse")

    private val file: File get() = File(dir, "order_sound.properties")

    enum class Tone(val label: String, val labelAr: String, val labelBn: String) {
        BELL("Bell", "\u062c\u0631\u0633", "\u0998\u09a3\u09cd\u099f\u09be"),
        CHIME("Chime", "\u0646\u063a\u0645\u0629", "\u099a\u09be\u0987\u09ae"),
        ALERT("Alert", "\u062a\u0646\u0628\u064a\u0647", "\u0985\u09cd\u09af\u09be\u09b2\u09be\u09b0\u09cd\u099f"),
        CUSTOM("My sound", "\u0635\u0648\u062a\u064a", "\u09a8\u09bf\u099c\u09c7\u09b0 \u09b8\u09be\u0989\u09a8\u09cd\u09a1"),
        OFF("Off", "\u0625\u064a\u0642\u0627\u0641", "\u09ac\u09a8\u09cd\u09a7")
    }

    /**
     * Unknown or absent stored names fall back to CHIME.
     */
    fun tone(): Tone = runCatching { Tone.valueOf(load().getProperty("tone", "CHIME")) }.getOrDefault(Tone.CHIME)
    fun customPath(): String = load().getProperty("custom", "")

    /**
     * Writes both keys every time; the default keeps the stored custom path when only the tone
     * changes. Write failures are ignored.
     */
    fun set(tone: Tone, customPath: String = customPath()) {
        val p = Properties().apply { setProperty("tone", tone.name); setProperty("custom", customPath) }
        runCatching { dir.mkdirs(); file.outputStream().use { p.store(it, "GPOS order ring") } }
    }

    fun pickCustom(): String? {
        try {
            if (GraphicsEnvironment.isHeadless()) return null
            val chooser = JFileChooser().apply {
                dialogTitle = "Order ringtone (.wav)"
                fileFilter = FileNameExtensionFilter("WAV sound", "wav")
            }
            if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return null
            val src = chooser.selectedFile
            // Opening an audio stream rejects files Java Sound cannot read before anything is
            // copied; such failures return null.
            AudioSystem.getAudioInputStream(src).close()
            dir.mkdirs()
            val target = File(dir, "order_ring.wav")
            // Always uses the same target name, so a new pick replaces the previous custom sound.
            if (src.canonicalFile != target.canonicalFile) src.copyTo(target, overwrite = true)
            return target.absolutePath
        } catch (e: Exception) {
            return null
        }
    }

    fun play(tone: Tone = tone()) {
        if (tone == Tone.OFF) return
        Thread {
            runCatching {
                val clip = AudioSystem.getClip()
                if (tone == Tone.CUSTOM) {
                    val f = File(customPath())
                    // A missing custom file makes playback do nothing; return@Thread leaves only
                    // the thread's lambda.
                    if (!f.isFile) return@Thread
                    AudioSystem.getAudioInputStream(f).use { clip.open(it) }
                } else {
                    val pcm = synth(tone)
                    clip.open(FORMAT, pcm, 0, pcm.size)
                }
                clip.start()
                // The wait is needed because start returns at once; a 1.5 s clip keeps the thread
                // alive about 1.8 s before closing.
                Thread.sleep(clip.microsecondLength / 1000 + 300)
                clip.close()
            }
        }.apply { isDaemon = true; name = "order-ring" }.start()
    }

    /**
     * 44.1 kHz, 16-bit signed, mono, little-endian, the same layout synth writes.
     */
    private val FORMAT = AudioFormat(44100f, 16, 1, true, false)

    // Renders the tone's notes (frequency in Hz, duration in ms) as 16-bit little-endian mono PCM.
    private fun synth(tone: Tone): ByteArray {
        val notes: List<Pair<Double, Int>> = when (tone) {
            // Three 988 Hz notes of 420 ms, each followed by 120 ms of silence.
            Tone.BELL -> List(3) { listOf(988.0 to 420, 0.0 to 120) }.flatten()
            Tone.ALERT -> List(4) { listOf(880.0 to 150, 660.0 to 150, 0.0 to 100) }.flatten()
            else -> listOf(523.0 to 220, 659.0 to 220, 784.0 to 220, 1047.0 to 520, 0.0 to 200, 784.0 to 220, 1047.0 to 620)
        }
        val out = ByteArrayOutputStream()
        for ((hz, ms) in notes) {
            // Sample count for the note; 220 ms gives 9702 samples.
            val n = (44100 * ms / 1000.0).toInt()
            for (i in 0 until n) {
                val t = i / 44100.0
                // Each note decays to about 5% (e^-3) by its end; a frequency of 0 gives silence.
                val fade = if (hz == 0.0) 0.0 else Math.exp(-3.0 * i / n)
                // Fundamental plus its second harmonic, peaking at 0.75; the later factor of 0.7
                // keeps samples inside the Short range.
                val v = (sin(2 * Math.PI * hz * t) * 0.6 + sin(2 * Math.PI * hz * 2 * t) * 0.15) * fade
                val s = (v * 0.7 * Short.MAX_VALUE).toInt().toShort()
                // Low byte first, matching the little-endian FORMAT.
                out.write(s.toInt() and 0xff); out.write((s.toInt() shr 8) and 0xff)
            }
        }
        return out.toByteArray()
    }

    private fun load(): Properties = Properties().apply {
        // A missing or unreadable file leaves the Properties empty, so the getters return their
        // defaults.
        runCatching { if (file.isFile) file.inputStream().use { load(it) } }
    }
}
