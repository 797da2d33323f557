/*
 * Provides Compose building blocks for touch terminals: scroll modifiers that turn a finger drag
 * into scrolling with a decaying fling, a lazy column built on them, a store-logo painter with an
 * icon fallback, numeric and letter keypads, pure string-editing helpers and a launcher for the
 * Windows on-screen keyboard. The keypads never hold text themselves; they only emit key strings
 * through onKey, and the caller keeps the value and passes each key to applyNumPadKey or
 * applyTextKey to get the new string. TouchKeyboard owns a one-shot shift state that it shares
 * with KeyRow, which clears it after a letter is typed. dragToScroll is the common base under
 * touchVerticalScroll and TouchLazyColumn.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.animation.core.FloatExponentialDecaySpec
import androidx.compose.animation.core.animateDecay
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.velrovel.souqpulse.utils.StoreLogo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

/**
 * Reusable touch primitives for touch-screen store terminals.
 *
 *  - `Modifier.dragToScroll(state)` makes a `ScrollableState` respond to a
 *    drag, with a fling on release.
 *  - `Modifier.touchVerticalScroll(state)` is `dragToScroll + verticalScroll`
 *    in one shot, drop-in replacement for plain `verticalScroll`.
 *  - `TouchLazyColumn { … }` is a LazyColumn that also scrolls on drag.
 *  - `TouchNumPad` is a large numeric keypad for entering prices, quantities,
 *    and amounts.
 */

/** `true` when screens should use a compact layout; `false` by default. */
val LocalCompactLayout: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

/** Scrolls [state] by dragging along [orientation], flinging on release. */
fun Modifier.dragToScroll(
    state: ScrollableState,
    orientation: Orientation = Orientation.Vertical,
): Modifier = composed {
    // The scope is tied to the composition, so a running fling coroutine is cancelled when the
    // modified element leaves it.
    val scope = rememberCoroutineScope()
    // The delta is negated because dragging the finger down (positive delta) must move the scroll
    // position back toward the start, so content follows the finger.
    val draggable = rememberDraggableState { delta -> state.dispatchRawDelta(-delta) }
    // Keyed on scope and state so the same callback is reused across recompositions and only
    // rebuilt when either one changes.
    val onDragStopped: suspend CoroutineScope.(Float) -> Unit = remember(scope, state) {
        { velocity ->
            scope.launch {
                // Running the fling as a single scroll operation gives access to scrollBy and lets
                // a later scroll call on the same state cancel it.
                state.scroll {
                    var previous = 0f
                    // animateDecay reports absolute positions starting at 0, while scrollBy needs
                    // steps; previous keeps the last value, so positions 12, 30, 41 become steps
                    // 12, 18, 11. The velocity is negated for the same reason as the drag delta.
                    animateDecay(0f, -velocity, FloatExponentialDecaySpec()) { value, _ ->
                        scrollBy(value - previous)
                        previous = value
                    }
                }
            }
        }
    }
    // Only the stop callback is supplied; draggable's defaults handle touch slop and drag start.
    this.draggable(
        state = draggable,
        orientation = orientation,
        onDragStopped = onDragStopped,
    )
}

/** Vertical scroll that responds to both mouse wheel and touch drag + fling. */
fun Modifier.touchVerticalScroll(state: ScrollState? = null): Modifier = composed {
    // When no state is passed, a state is remembered here, and that one object must feed both
    // modifiers so that drag and mouse wheel move the same position.
    val s = state ?: rememberScrollState()
    dragToScroll(s).verticalScroll(s)
}

/**
 * Drop-in replacement for `LazyColumn` used inside touch-only screens.
 * The provided `content` block is identical to `LazyColumn`'s; the wrapper
 * just adds drag-to-scroll on top of the default mouse-wheel scroll.
 */
@Composable
fun TouchLazyColumn(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    contentPadding: PaddingValues = PaddingValues(0.dp),
    content: LazyListScope.() -> Unit,
) {
    // The same LazyListState goes to both the drag modifier and the LazyColumn; LazyListState is a
    // ScrollableState, so drag, fling and wheel all act on one list position.
    LazyColumn(
        modifier = modifier.dragToScroll(state),
        state = state,
        contentPadding = contentPadding,
        verticalArrangement = verticalArrangement,
        content = content,
    )
}

/**
 * Loads the configured store logo as a Compose [Painter], falling back to the
 * app icon when no logo could be loaded.
 */
@Composable
fun rememberStoreLogoPainter(path: String?): Painter = remember(path) {
    // The remembered result, including a null when no logo loads, is cached per path, so the load
    // is not repeated on recomposition; the app icon resource is resolved outside remember
    // whenever the cached value is null.
    StoreLogo.load(path)?.let { BitmapPainter(it.toComposeImageBitmap()) }
} ?: painterResource("app_icon.png")

/**
 * Large on-screen numeric keypad (1–0, decimal, backspace) for touch
 * terminals. Laid out as tall buttons in a 3×4 grid.
 *
 * @param onKey receives one of: "0".."9", ".", "⌫".
 */
@Composable
fun TouchNumPad(
    onKey: (String) -> Unit,
    modifier: Modifier = Modifier,
    /** When false the "." key is blank (whole-unit quantities only). */
    allowDecimal: Boolean = true,
) {
    // An empty string marks a blank cell when decimals are off, which keeps the last row three
    // cells wide and leaves 0 in the middle.
    val rows = listOf(
        listOf("7", "8", "9"),
        listOf("4", "5", "6"),
        listOf("1", "2", "3"),
        listOf(if (allowDecimal) "." else "", "0", "⌫"),
    )
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        rows.forEach { row ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { key ->
                    if (key.isEmpty()) {
                        // A spacer with the same weight as a button takes the width of one key, so
                        // the remaining keys do not stretch.
                        Spacer(Modifier.weight(1f))
                    } else {
                        // Equal weights split the row into three equal columns. The backspace key
                        // uses secondary container colours so it stands apart from the digits.
                        Button(
                            onClick = { onKey(key) },
                            modifier = Modifier.weight(1f).height(48.dp),
                            shape = RoundedCornerShape(10.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (key == "⌫")
                                    MaterialTheme.colorScheme.secondaryContainer
                                else MaterialTheme.colorScheme.surfaceVariant,
                                contentColor = if (key == "⌫")
                                    MaterialTheme.colorScheme.onSecondaryContainer
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                            ),
                            contentPadding = PaddingValues(0.dp),
                        ) {
                            // Backspace is drawn as an icon with no content description, while
                            // every other key shows its own string as bold text.
                            if (key == "⌫") Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = null)
                            else Text(key, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}

/** Appends/deletes a key into a numeric entry string. */
fun applyNumPadKey(text: String, key: String, replaceAll: Boolean = false,
                   maxDecimals: Int = 3): String = when (key) {
    "⌫" -> if (replaceAll) "" else text.dropLast(1)
    "." -> {
        // replaceAll discards the current text before the key applies, so a prefilled value is
        // overwritten by the first key press; with backspace it clears the field instead of
        // dropping one character.
        val base = if (replaceAll) "" else text
        when {
            // With maxDecimals 0 the point is ignored, so whole-unit fields never contain one.
            maxDecimals == 0 -> base                                   // whole units only
            base.contains('.') -> base                                  // single decimal point
            // A leading point becomes "0." rather than ".", so the text is never a bare point.
            base.isEmpty() -> "0."
            else -> "$base."
        }
    }
    else -> {
        val base = if (replaceAll) "" else text
        // Cap decimal digits; always allow whole digits.
        val decIdx = base.indexOf('.')
        // Counts the digits after the point: for "12.34" decIdx is 2 and dec is 5 - 2 - 1 = 2.
        val dec = if (decIdx < 0) 0 else base.length - decIdx - 1
        // With maxDecimals 3, "12.34" plus "5" gives "12.345", and a further digit is refused
        // because dec is then 3. A lone "0" is replaced, so "0" then "7" gives "7", not "07"; "0."
        // is not a lone "0", so it still gets digits appended.
        if (decIdx >= 0 && dec >= maxDecimals) base else if (base == "0") key else base + key
    }
}

/** Appends/deletes a key into a free-text entry string. */
fun applyTextKey(text: String, key: String): String = when (key) {
    "⌫" -> text.dropLast(1)
    else -> text + key
}

/**
 * On-screen keypad for any text/numeric field. Two modes — a 123-style
 * numeric pad (the existing [TouchNumPad]) for amounts/quantities/prices,
 * and a QWERTY board with lowercase/uppercase letters, digits and a few
 * symbols.
 *
 * @param letters  whether the ABC (true) or 123 (false) layout shows.
 * @param onLettersChange invoked when the user flips the mode toggle.
 * @param onKey  receives one of: "0".."9", ".", "⌫", or any letter /
 *   symbol character typed for `letters == true`. [applyTextKey] treats
 *   every non-"⌫" string identically (it's all a `text + key` append),
 *   so the caller doesn't need to distinguish character from keystroke.
 * @param label  small label shown beside the mode toggle (e.g. "Name").
 * @param allowDecimal  passed through to the numeric pad.
 * @param autoCaps  case used for letters while shift is not set
 *   (lowercase by default).
 */
@Composable
fun TouchKeyboard(
    letters: Boolean,
    onLettersChange: (Boolean) -> Unit,
    onKey: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    allowDecimal: Boolean = true,
    autoCaps: Boolean = false,
) {
    // Shift overrides autoCaps for the next letter only; typing a letter clears it again.
    val shift = remember { mutableStateOf<Boolean?>(null) }
    // A null shift means no override, so letters follow autoCaps; a true or false set by the shift
    // key wins until a letter is typed.
    val caps = shift.value ?: autoCaps

    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold,
                maxLines = 1,
                style = MaterialTheme.typography.labelMedium)
            // The chips only report the chosen mode through onLettersChange; the layout changes
            // only when the caller passes a new letters value back in.
            listOf(false to "123", true to "ABC").forEach { (isLetters, text) ->
                FilterChip(
                    selected = letters == isLetters,
                    onClick = { onLettersChange(isLetters) },
                    label = { Text(text, fontWeight = FontWeight.ExtraBold) },
                    modifier = Modifier.padding(start = 6.dp),
                )
            }
        }
        // In numeric mode onKey goes straight to TouchNumPad, and any pending shift state is kept
        // for when the letter layout returns.
        if (!letters) {
            TouchNumPad(onKey = onKey, modifier = Modifier.fillMaxWidth(), allowDecimal = allowDecimal)
        } else {
            // The digit row passes through uppercase and lowercase unchanged, and because a digit
            // is not a letter, typing one leaves shift set.
            KeyRow(caps, onKey, shift, "1234567890".map(Char::toString))
            KeyRow(caps, onKey, shift, "qwertyuiop".map(Char::toString))
            KeyRow(caps, onKey, shift, "asdfghjkl".map(Char::toString))
            // The shift key sets shift to the opposite of the current case. With autoCaps false,
            // the first press gives true and a second press gives false rather than null, so
            // lowercase is held until the next letter resets it.
            KeyRow(caps, onKey, shift, "zxcvbnm".map(Char::toString), lead = {
                // Shift key, highlighted while capitals are active.
                LetterKey("⇧", Modifier.weight(1.5f), highlight = caps,
                    onClick = { shift.value = !caps })
            }, trail = {
                LetterKey("⌫", Modifier.weight(1.5f), highlight = true) { onKey("⌫") }
            })
            // The symbol and space row does not use KeyRow, so these keys ignore case and never
            // clear shift. The space key takes 5 of the row's 9 weight units.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top) {
                listOf("-", ",").forEach { k -> LetterKey(k, Modifier.weight(1f)) { onKey(k) } }
                LetterKey(" ", Modifier.weight(5f), onClick = { onKey(" ") })
                listOf(".", "/").forEach { k -> LetterKey(k, Modifier.weight(1f)) { onKey(k) } }
            }
        }
    }
}

/**
 * Lays out one row of letter keys with optional leading and trailing keys, working out each key's
 * case from caps on every composition.
 */
@Composable
private fun KeyRow(
    caps: Boolean,
    onKey: (String) -> Unit,
    shift: MutableState<Boolean?>,
    keys: List<String>,
    lead: (@Composable RowScope.() -> Unit)? = null,
    trail: (@Composable RowScope.() -> Unit)? = null,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top) {
        // lead and trail run in this RowScope so they can use weight and share the row's width
        // with the letter keys.
        lead?.invoke(this)
        keys.forEach { k ->
            val out = if (caps) k.uppercase() else k.lowercase()
            LetterKey(out, Modifier.weight(1f)) {
                onKey(out)
                // Clearing shift only after a letter makes it apply to exactly one letter; digits
                // typed in between keep it.
                if (k.first().isLetter()) shift.value = null // shift applies to one letter
            }
        }
        trail?.invoke(this)
    }
}

/**
 * Renders one keyboard key at a fixed 42 dp height; highlight swaps in the secondary container
 * colours used for shift and backspace.
 */
@Composable
private fun LetterKey(key: String, modifier: Modifier, highlight: Boolean = false, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.height(42.dp),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (highlight) MaterialTheme.colorScheme.secondaryContainer
            else MaterialTheme.colorScheme.surfaceVariant,
            contentColor = if (highlight) MaterialTheme.colorScheme.onSecondaryContainer
            else MaterialTheme.colorScheme.onSurfaceVariant,
        ),
        contentPadding = PaddingValues(0.dp),
    ) {
        // Only the label changes here: the space key shows the word "space", and the string that
        // is sent is decided by the caller's onClick.
        when (key) {
            "⌫" -> Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = null)
            " " -> Text("space", fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            else -> Text(key, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
        }
    }
}

/**
 * Opens the Windows touch keyboard: TabTip when it is present under
 * Program Files, otherwise osk.exe. Failures are printed, never thrown.
 */
fun openWindowsTouchKeyboard() {
    try {
        // The first of the two install paths that exists is used; if neither exists, tabTip is
        // null.
        val tabTip = listOf(
            "C:\\Program Files\\Common Files\\microsoft shared\\ink\\TabTip.exe",
            "C:\\Program Files (x86)\\Common Files\\microsoft shared\\ink\\TabTip.exe",
        ).map { File(it) }.firstOrNull { it.exists() }
        if (tabTip != null) {
            // Starts TabTip through cmd start; the empty argument is the window title that start
            // expects first, so the path is taken as the program.
            ProcessBuilder("cmd", "/c", "start", "", tabTip.absolutePath).start()
        } else {
            // osk.exe is given without a path, so the system resolves it from its search path.
            ProcessBuilder("osk.exe").start()
        }
    } catch (e: Exception) {
        // Any failure, such as the program not being found, is only printed, and the caller gets
        // no signal.
        e.printStackTrace()
    }
}
