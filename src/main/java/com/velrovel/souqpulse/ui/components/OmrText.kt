/*
 * The package's own Text: it takes the material3 Text parameters and shows the text the same way,
 * except that each standalone OMR word is drawn as the currency sign read from the classpath
 * resource omr_symbol.png, tinted with the text colour. Text without the word, or a missing or
 * unreadable image, goes straight to material3 Text.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.foundation.text.appendInlineContent
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em
import javax.imageio.ImageIO

// The same word rule as OmrGlyph: no ASCII letter may touch OMR on either side.
private val omrWord = Regex("(?<![A-Za-z])OMR(?![A-Za-z])")

// Read once; null when the resource is absent or cannot be decoded.
private val omrSign: ImageBitmap? by lazy {
    runCatching {
        OmrSign.javaClass.classLoader.getResourceAsStream("omr_symbol.png")
            .use { if (it == null) null else ImageIO.read(it)?.toComposeImageBitmap() }
    }.getOrNull()
}

private const val OMR_ID = "omr"

// Sign height relative to the font size, as OmrGlyph sizes it from the ascent.
private const val SIGN_H = 0.74f

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = Color.Unspecified,
    fontSize: TextUnit = TextUnit.Unspecified,
    fontStyle: FontStyle? = null,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    textDecoration: TextDecoration? = null,
    textAlign: TextAlign? = null,
    lineHeight: TextUnit = TextUnit.Unspecified,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
    minLines: Int = 1,
    onTextLayout: ((TextLayoutResult) -> Unit)? = null,
    style: TextStyle = LocalTextStyle.current,
) {
    val sign = omrSign
    if (sign == null || !omrWord.containsMatchIn(text)) {
        androidx.compose.material3.Text(
            text = text, modifier = modifier, color = color, fontSize = fontSize, fontStyle = fontStyle,
            fontWeight = fontWeight, fontFamily = fontFamily, letterSpacing = letterSpacing,
            textDecoration = textDecoration, textAlign = textAlign, lineHeight = lineHeight,
            overflow = overflow, softWrap = softWrap, maxLines = maxLines, minLines = minLines,
            onTextLayout = onTextLayout, style = style,
        )
        return
    }
    val annotated = remember(text) {
        buildAnnotatedString {
            var from = 0
            for (m in omrWord.findAll(text)) {
                append(text.substring(from, m.range.first))
                appendInlineContent(OMR_ID, "OMR")
                from = m.range.last + 1
            }
            append(text.substring(from))
        }
    }
    // The sign takes the colour the text itself is drawn in.
    val tint = color.takeOrElse { style.color.takeOrElse { LocalContentColor.current } }
    val inline = mapOf(
        OMR_ID to InlineTextContent(
            Placeholder(
                width = (SIGN_H * sign.width / sign.height).em,
                height = SIGN_H.em,
                placeholderVerticalAlign = PlaceholderVerticalAlign.TextCenter,
            )
        ) {
            Image(sign, contentDescription = "OMR", colorFilter = ColorFilter.tint(tint))
        }
    )
    androidx.compose.material3.Text(
        text = annotated, modifier = modifier, color = color, fontSize = fontSize, fontStyle = fontStyle,
        fontWeight = fontWeight, fontFamily = fontFamily, letterSpacing = letterSpacing,
        textDecoration = textDecoration, textAlign = textAlign, lineHeight = lineHeight,
        overflow = overflow, softWrap = softWrap, maxLines = maxLines, minLines = minLines,
        inlineContent = inline, onTextLayout = onTextLayout ?: {}, style = style,
    )
}
