/*
 * Checks the exact output sent to counter devices: the PLU file ScalePlu writes for a label scale,
 * and the byte frames CustomerPoleDisplay builds for CD5220 and LED8 pole displays. Each test
 * points user.home at its own temp folder, so the export lands there.
 */
package com.velrovel.souqpulse.lan

import com.velrovel.souqpulse.domain.model.Product
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.CustomerPoleDisplay
import com.velrovel.souqpulse.utils.ScalePlu
import java.io.File
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CounterDevicesTest {

    @TempDir
    lateinit var home: File

    private lateinit var oldHome: String

    @BeforeEach
    fun setUp() {
        oldHome = System.getProperty("user.home")
        System.setProperty("user.home", home.path)
    }

    @AfterEach
    fun tearDown() {
        System.setProperty("user.home", oldHome)
    }

    @Test
    fun `the PLU export lists the weighed products by code for the scale`() {
        val products = listOf(
            Product(barcode = "00107", name = "Cheese \"white\"", price = 2.5),
            Product(barcode = "6291000000011", name = "Tea", price = 1.5),
            Product(barcode = "42", name = "Tomatoes", nameAr = "طماطم", price = 0.8),
        )
        // With scaleCodeDigits 5, "42" becomes the item code 00042 and the PLU number 42. The
        // 13-digit Tea barcode does not appear in the expected file.
        val file = ScalePlu.export(products, PosSettings(scaleCodeDigits = 5))!!
        assertEquals(File(home, "GPOS Scale"), file.parentFile)
        // The expected file starts with a UTF-8 BOM, uses CRLF line ends, quotes names and doubles
        // inner quotes, prints prices with three decimals, and sorts rows by PLU number (42 before
        // 107).
        assertEquals(
            "\uFEFFPLU No,Item Code,Name,Arabic Name,Unit Price,Unit\r\n" +
                "42,00042,\"Tomatoes\",\"طماطم\",0.800,kg\r\n" +
                "107,00107,\"Cheese \"\"white\"\"\",\"\",2.500,kg\r\n",
            file.readText(Charsets.UTF_8),
        )
    }

    @Test
    fun `a scanned line and the running total make one CD5220 frame of two 20-character rows`() {
        val s = PosSettings(poleDisplayType = "CD5220", currencySymbol = "OMR")
        val frame = CustomerPoleDisplay.frame(
            s,
            CustomerPoleDisplay.twoCols("Chicken Shawarma Plate", "1.250"),
            CustomerPoleDisplay.twoCols("TOTAL OMR", "3.750"),
            CustomerPoleDisplay.Lamp.TOTAL, 3.75,
        )
        // Each row is exactly 20 characters. The name is cut to 14 ("Chicken Shawar"), then one
        // space and the 5-character amount. The total label is padded with spaces to fit 20.
        val expected = byteArrayOf(27, 64, 12, 27, 81, 'A'.code.toByte()) + "Chicken Shawar 1.250".toByteArray() + byteArrayOf(13) +
            byteArrayOf(27, 81, 'B'.code.toByte()) + "TOTAL OMR      3.750".toByteArray() + byteArrayOf(13)
        assertContentEquals(expected, frame)
    }

    @Test
    fun `an LED8 display shows a total too long for its digits without decimals`() {
        val s = PosSettings(poleDisplayType = "LED8")
        val frame = CustomerPoleDisplay.frame(s, "", "", CustomerPoleDisplay.Lamp.TOTAL, 123456.5)
        // 123456.5 is printed as "123457": rounded, with no decimals.
        val expected = byteArrayOf(27, 64, 27, 115, '2'.code.toByte(), 27, 81, 'A'.code.toByte()) + "123457".toByteArray() + byteArrayOf(13)
        assertContentEquals(expected, frame)
    }
}
