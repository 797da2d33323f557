/*
 * Holds two fixed composable lambdas on one object, so the same instances can be passed as slot
 * content: a translated "all areas" label and the icon-and-text row for a WhatsApp button.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velrovel.souqpulse.utils.tr

internal object WorkersTabSlots {
    // Label for the "all areas" filter option
    val allAreasLabel: @Composable () -> Unit = @Composable {
            // tr receives English, Arabic and Bengali strings for the one label.
            Text(
                tr(
                    en = "All areas",
                    ar = "كل المناطق",
                    bn = "সব এলাকা",
                )
            )
        }

    // Content of the WhatsApp contact button
    val whatsAppButtonContent: @Composable RowScope.() -> Unit = @Composable {
            // A null content description leaves the icon unannounced; the text beside it names the
            // button.
            Icon(
                Icons.AutoMirrored.Filled.Chat,
                null,
                modifier = Modifier.size(16.dp),
            )

            Spacer(Modifier.width(6.dp))

            // The brand name skips tr, so it reads the same in every language.
            Text("WhatsApp", fontWeight = FontWeight.Bold, maxLines = 1)
        }
}
