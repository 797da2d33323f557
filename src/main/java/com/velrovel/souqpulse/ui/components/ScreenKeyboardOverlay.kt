/*
 * The on-screen keyboard over the whole window and its dialogs. Every text field that starts typing opens a
 * TypingSession here; while the keyboard is wanted (setting ON, or AUTO after a touch press) and no
 * NoScreenKeyboard part is on screen, the keyboard shows at the bottom and its keys edit the
 * focused field as typed keys would. The zoom and keyboard settings that drive the screen fit are
 * here as well.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.PlatformTextInputInterceptor
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.text.input.BackspaceCommand
import androidx.compose.ui.text.input.CommitTextCommand
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.utils.tr
import java.awt.KeyboardFocusManager
import java.awt.event.KeyEvent

/** Types one key of the on-screen keyboard into the session's field: "⌫" deletes before the cursor. */
internal fun TypingSession.tap(key: String) {
    when (key) {
        "⌫" -> onEditCommand(listOf(BackspaceCommand()))
        else -> onEditCommand(listOf(CommitTextCommand(key, 1)))
    }
}

/** The keyboard's enter key: an Enter key press to the focused window part, so fields that act on Enter act. */
private fun pressEnter() {
    val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner ?: return
    val now = System.currentTimeMillis()
    owner.dispatchEvent(KeyEvent(owner, KeyEvent.KEY_PRESSED, now, 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED))
    owner.dispatchEvent(KeyEvent(owner, KeyEvent.KEY_RELEASED, now, 0, KeyEvent.VK_ENTER, KeyEvent.CHAR_UNDEFINED))
}

/** A session over the platform's request; it reads the field's value back after each edit. */
@OptIn(ExperimentalComposeUiApi::class)
private fun typingSessionFor(request: PlatformTextInputMethodRequest): TypingSession {
    lateinit var session: TypingSession
    session = TypingSession(request.value(), request.imeOptions, { commands ->
        request.onEditCommand(commands)
        session.value = request.value()
    }, request.onImeAction ?: {})
    session.boxRect = runCatching { request.textFieldRectInRoot() }.getOrNull()
    return session
}

/** Puts the on-screen keyboard over [content] as [mode] (a [ScreenKeyboard] value) asks. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ScreenKeyboardOverlay(mode: String, content: @Composable () -> Unit) {
    val session = remember { mutableStateOf<TypingSession?>(null) }
    val touched = remember { mutableStateOf(false) }
    val hidden = remember { mutableStateOf(false) }
    val letters = remember { mutableStateOf(true) }
    val interceptor = remember {
        PlatformTextInputInterceptor { request, nextHandler ->
            val ts = typingSessionFor(request)
            session.value = ts
            hidden.value = false
            letters.value = ts.imeOptions.keyboardType !in listOf(KeyboardType.Number, KeyboardType.Decimal, KeyboardType.Phone, KeyboardType.NumberPassword)
            try {
                nextHandler.startInputMethod(request)
            } finally {
                if (session.value === ts) session.value = null
            }
        }
    }
    val wanted = when (mode) {
        ScreenKeyboard.ON -> true
        ScreenKeyboard.OFF -> false
        else -> touched.value
    }
    Box(
        Modifier.fillMaxSize().pointerInput(Unit) {
            // AUTO follows the last press: a finger opens the keyboard, a mouse does not.
            awaitPointerEventScope {
                while (true) {
                    val e = awaitPointerEvent(PointerEventPass.Initial)
                    if (e.type == PointerEventType.Press) touched.value = e.changes.any { it.type == PointerType.Touch }
                }
            }
        }
    ) {
        InterceptPlatformTextInput(interceptor) { content() }
        val ts = session.value
        // In its own popup, made anew for each field, so it lies above the dialog that holds the field.
        if (ts != null && wanted && !hidden.value && !screenKeyboardHeld) key(ts) { Popup(alignment = Alignment.BottomCenter) {
            Column(
                Modifier.widthIn(max = 900.dp).fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface).padding(8.dp)
                    // The keys take no focus, so the field keeps it and goes on typing.
                    .focusProperties { canFocus = false },
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    IconButton(onClick = { pressEnter() }, content = ScreenKeyboardSlots.enterIcon)
                    IconButton(onClick = { hidden.value = true }, content = ScreenKeyboardSlots.hideKeyboardIcon)
                }
                TouchKeyboard(
                    letters = letters.value,
                    onLettersChange = { letters.value = it },
                    onKey = { ts.tap(it) },
                    label = tr("Keyboard", "لوحة المفاتيح", "কিবোর্ড"),
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } }
    }
}

/** The screen settings: zoom of the whole window and when the on-screen keyboard shows. */
@Composable
internal fun ScreenFitSettings(settings: PosSettings, onSettingsChange: (PosSettings) -> Unit) {
    SettingsHeading(tr("Screen", "الشاشة", "স্ক্রিন"))
    SettingChoice(tr("Zoom", "التكبير", "জুম"), listOf(60, 80, 90, 100, 110, 120, 150).map { it.toString() to "$it%" }, settings.screenZoom.toString()) {
        onSettingsChange(settings.copy(screenZoom = it.toInt()))
    }
    SettingChoice(
        tr("On-screen keyboard", "لوحة المفاتيح على الشاشة", "অন-স্ক্রিন কিবোর্ড"),
        listOf(
            ScreenKeyboard.AUTO to tr("When touched", "عند اللمس", "স্পর্শ করলে"),
            ScreenKeyboard.ON to tr("Always", "دائماً", "সবসময়"),
            ScreenKeyboard.OFF to tr("Never", "أبداً", "কখনো না"),
        ),
        settings.onScreenKeyboard,
    ) { onSettingsChange(settings.copy(onScreenKeyboard = it)) }
}
