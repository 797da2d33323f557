/*
 * Tests the on-screen keyboard by feeding key taps into a TypingSession whose edit commands go
 * through a Compose EditProcessor, as a real text field applies them.
 */
package com.velrovel.souqpulse.lan

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.EditProcessor
import androidx.compose.ui.text.input.ImeOptions
import androidx.compose.ui.text.input.TextFieldValue
import com.velrovel.souqpulse.ui.components.TypingSession
import com.velrovel.souqpulse.ui.components.tap
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

class ScreenKeyboardTest {

    /** A field as Compose edits it: the session's commands go through an EditProcessor. */
    private fun field(text: String, options: ImeOptions): TypingSession {
        val start = TextFieldValue(text, TextRange(text.length))
        val processor = EditProcessor().apply { reset(start, null) }
        lateinit var session: TypingSession
        // session is lateinit so the callback can refer to the session being built. Each batch of
        // commands goes to the processor, and the result is written back to session.value.
        session = TypingSession(start, options, { session.value = processor.apply(it) }, {})
        return session
    }

    @Test
    fun `key taps type into the field and backspace deletes before the cursor`() {
        val session = field("Tea", ImeOptions.Default)
        // "Tea" becomes "Teas", two backspaces leave "Te", then x, a space and 2 give "Tex 2",
        // with the cursor at 5.
        listOf("s", "⌫", "⌫", "x", " ", "2").forEach { session.tap(it) }
        assertEquals("Tex 2", session.value.text)
        assertEquals(TextRange(5), session.value.selection)
    }
}
