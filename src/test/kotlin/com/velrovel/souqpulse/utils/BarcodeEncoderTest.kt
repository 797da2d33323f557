package com.velrovel.souqpulse.utils

import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitArray
import com.google.zxing.oned.Code128Reader
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BarcodeEncoderTest {

    private fun bits(modules: BooleanArray) = modules.joinToString("") { if (it) "1" else "0" }

    @Test
    fun ean13CodeIsDrawnFromTheGs1Tables() {
        // L, G and R digit patterns and the first-digit parity table of EAN-13.
        val l = listOf("0001101", "0011001", "0010011", "0111101", "0100011", "0110001", "0101111", "0111011", "0110111", "0001011")
        val g = listOf("0100111", "0110011", "0011011", "0100001", "0011101", "0111001", "0000101", "0010001", "0001001", "0010111")
        val r = l.map { p -> p.map { if (it == '0') '1' else '0' }.joinToString("") }
        val parity = listOf("LLLLLL", "LLGLGG", "LLGGLG", "LLGGGL", "LGLLGG", "LGGLLG", "LGGGLL", "LGLGLG", "LGLGGL", "LGGLGL")
        val code = "4006381333931"
        val d = code.map { it - '0' }
        val expected = "101" + (1..6).joinToString("") { i -> if (parity[d[0]][i - 1] == 'L') l[d[i]] else g[d[i]] } +
            "01010" + (7..12).joinToString("") { r[d[it]] } + "101"
        assertEquals(expected, bits(BarcodeEncoder.encode(code)))

        // The same digits with a wrong check digit are not drawn as EAN-13.
        assertTrue(BarcodeEncoder.encode("4006381333932").size != 95)

        // A generated in-store code carries its own valid check digit, so it draws as EAN-13.
        val own = BarcodeGenerator.generateInStoreEan13()
        assertTrue(own.matches(Regex("20\\d{11}")), own)
        assertEquals(95, BarcodeEncoder.encode(own).size)
    }

    @Test
    fun otherValuesAreCode128ThatScansBack() {
        val modules = BarcodeEncoder.encode("JOB0042")
        val s = bits(modules)
        // Start B, and the stop pattern with its final bar.
        assertTrue(s.startsWith("11010010000"), s)
        assertTrue(s.endsWith("1100011101011"), s)
        assertEquals(0, (modules.size - 13) % 11)
        // With quiet zones added, a reader finds the value and accepts the check symbol.
        val row = BitArray(modules.size + 20)
        modules.forEachIndexed { i, on -> if (on) row.set(i + 10) }
        val read = Code128Reader().decodeRow(0, row, null)
        assertEquals("JOB0042", read.text)
        assertEquals(BarcodeFormat.CODE_128, read.barcodeFormat)

        // Values Code 128 cannot carry draw nothing instead of failing.
        assertEquals(0, BarcodeEncoder.encode("").size)
        assertEquals(0, BarcodeEncoder.encode("شاي").size)
    }
}
