/*
 * Checks how SettingsStore writes PosSettings to a properties file and reads it back. A save then
 * load gives back every field except cashierName. Numbers are clamped into range on load, and a
 * bad value falls back to the default for that key only. A file that cannot be parsed gives the
 * passed defaults whole. everyFieldChanged builds a PosSettings by reflection with every instance
 * field changed, and it stops with error on a field type it has no value for.
 */
package com.velrovel.souqpulse.settings

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.SettingsStore
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.lang.reflect.Modifier
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SettingsStoreTest {

    @TempDir
    lateinit var dir: File

    /**
     * Each call makes a new store over the same file, so load reads what an earlier instance
     * saved.
     */
    private fun store() = SettingsStore(File(dir, "settings.properties"))

    // Every field gets a value other than its default, in the ranges load keeps. Strings carry
    // characters that Properties has to escape.
    private fun everyFieldChanged(): PosSettings {
        val d = PosSettings()
        // Int fields named here get a fixed value instead of old + 7, which could land outside the
        // range load clamps to. For example, 120 sits inside the screenZoom range of 60 to 150
        // that the clamp test shows.
        val inRange = mapOf(
            "dueRemindRepeatDays" to 45, "dayOpenMinutes" to 480, "dayCloseMinutes" to 1380,
            "scaleCodeDigits" to 6, "scaleDecimals" to 1, "screenZoom" to 120,
        )
        // The constructor is found from these field types in this order, and the values are passed
        // in the same order.
        val fields = PosSettings::class.java.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
        val values = fields.map { f ->
            f.isAccessible = true
            // Strings keep the field name and old value wrapped in spaces, a separator, a comment
            // sign, a line break and a backslash, so escaping is tested both ways. Longs move by 5
            // 000 000 000, past the Int range.
            when (val old = f.get(d)) {
                is String -> " ${f.name} = a:b#c!\nسطر\\ $old "
                is Boolean -> !old
                is Int -> inRange[f.name] ?: (old + 7)
                is Long -> old + 5_000_000_000L
                is Double -> old + 2.5
                is AppLanguage -> AppLanguage.ARABIC
                else -> error("no test value for ${f.name}")
            }
        }
        val ctor = PosSettings::class.java.getConstructor(*fields.map { it.type }.toTypedArray())
        return ctor.newInstance(*values.toTypedArray())
    }

    @Test
    fun saveThenLoadGivesTheSameSettings() {
        val changed = everyFieldChanged()
        // save reports success with true.
        assertTrue(store().save(changed))
        // cashierName is the one field SettingsStore does not keep.
        assertEquals(changed.copy(cashierName = PosSettings().cashierName), store().load(PosSettings()))
    }

    @Test
    fun outOfRangeNumbersAreClampedOnLoad() {
        // Each number sits past one end of its range, and the asserts below show the bound that
        // load clamps it to.
        assertTrue(store().save(PosSettings(
            dueRemindRepeatDays = 90, vatRatePercent = 150.0, dayOpenMinutes = 1500, dayCloseMinutes = -5,
            scaleCodeDigits = 3, scaleDecimals = 5, screenZoom = 40,
        )))
        val s = store().load(PosSettings())
        assertEquals(60, s.dueRemindRepeatDays)
        assertEquals(100.0, s.vatRatePercent)
        assertEquals(1439, s.dayOpenMinutes)
        assertEquals(0, s.dayCloseMinutes)
        assertEquals(4, s.scaleCodeDigits)
        assertEquals(3, s.scaleDecimals)
        assertEquals(60, s.screenZoom)
        // A default outside the range is pulled in too when the key is absent.
        File(dir, "settings.properties").writeText("stationId=S1\n")
        assertEquals(150, store().load(PosSettings(screenZoom = 200)).screenZoom)
    }

    @Test
    fun badValuesFallBackToTheDefaults() {
        // printerBaud keeps a trailing space and falls back to 9600, and "TRUE" is not taken as
        // true. Properties strips the leading space of " 600 ", and the store trims the trailing
        // one.
        File(dir, "settings.properties").writeText(
            "language=FRENCH\nprinterBaud=19200 \nautoStart=TRUE\nvatRatePercent=five\n" +
                "computerBranchId=x\nreceiptStampSize=big\ndayCloseMinutes= 600 \nstationId=S2\n"
        )
        // These defaults are set apart from PosSettings(), so each fallback can be seen to come
        // from the argument passed to load.
        val defaults = PosSettings(printerBaud = 9600, autoStart = false, computerBranchId = 3L)
        val s = store().load(defaults)
        assertEquals(defaults.language, s.language)
        assertEquals(9600, s.printerBaud)
        assertEquals(false, s.autoStart)
        assertEquals(defaults.vatRatePercent, s.vatRatePercent)
        assertEquals(3L, s.computerBranchId)
        assertEquals(defaults.receiptStampSize, s.receiptStampSize)
        // Only the day-minute keys are trimmed before parsing.
        assertEquals(600, s.dayCloseMinutes)
        assertEquals("S2", s.stationId)
    }

    @Test
    fun anUnreadableFileGivesTheDefaultsWhole() {
        // A malformed \u escape makes Properties.load throw, so even the good key is dropped.
        File(dir, "settings.properties").writeText("stationId=S3\ncurrencySymbol=\\u00G1\n")
        // stationId "D" differs from the file's S3, so an equal result shows that no key from the
        // file was used.
        val defaults = PosSettings(stationId = "D")
        assertEquals(defaults, store().load(defaults))
    }
}
