/*
 * Shows a confirmation dialog that previews a label batch before printing and reports whether the
 * chosen label printer is reachable. Repeated labels in the batch are collapsed into one preview
 * each, shown with its copy count. A coroutine probes the printer on the IO dispatcher while the
 * dialog is open and writes the result into a tri-state flag that drives the status line and its
 * colour. Pressing Print calls onPrint and then onDismiss, so the caller's print action runs
 * before the dialog is asked to close.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.utils.LabelBatch
import com.velrovel.souqpulse.utils.LabelPrinter
import com.velrovel.souqpulse.utils.LabelSize
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shows what a label batch will look like on the sticker before it is printed.
 *
 * The preview images are rendered by [LabelPrinter.renderPreview].
 */
@Composable
fun LabelPreviewDialog(
    batch: LabelBatch,
    labelSize: String,
    printerName: String,
    onPrint: () -> Unit,
    onDismiss: () -> Unit
) {
    // The resolved size drives both the rendered preview and the aspect ratio of its image box, so
    // the two always agree.
    val size = LabelSize.fromKey(labelSize)
    // Distinct labels with their copy counts.
    val distinct = remember(batch) { batch.labels.groupingBy { it }.eachCount().toList() }
    // Probe the printer off the UI thread so the dialog shows a live
    // ready/not-connected status. null = still checking.
    var ready by remember(printerName) { mutableStateOf<Boolean?>(null) }
    // Keying on printerName resets the flag to null and restarts the probe when the printer
    // changes; leaving composition cancels a probe still in flight.
    LaunchedEffect(printerName) {
        ready = withContext(Dispatchers.IO) { LabelPrinter.isReady(printerName) }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        icon = {
            Icon(Icons.Default.Print, null)
        },
        title = {
            Column {
                Text(
                    tr("Barcode labels", "ملصقات الباركود", "বারকোড লেবেল"),
                    fontWeight = FontWeight.Bold
                )
                Text(
                    batch.title,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        },
        text = {
            // Width is constrained so the previews stay on screen.
            Column(
                modifier = Modifier.widthIn(min = 420.dp, max = 560.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Scrollable with a capped height so batches with many distinct items fit.
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    modifier = Modifier
                        .heightIn(max = 420.dp)
                        .touchVerticalScroll()
                ) {
                    // Each distinct item is shown once with its copy count (e.g. × 2).
                    distinct.forEach { (label, qty) ->
                        val options = batch.options
                        // The bitmap is cached per label, size and options, so recomposition, such
                        // as each status update, reuses it instead of rendering again.
                        val img = remember(label, size, options) {
                            LabelPrinter.renderPreview(label, batch.options, size, 10.0).toComposeImageBitmap()
                        }
                        // Each row pairs one preview with its copy count to the right, centred
                        // vertically.
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            Surface(
                                shape = RoundedCornerShape(8.dp),
                                color = Color.White,
                                shadowElevation = 2.dp,
                                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                            ) {
                                // The aspect ratio is the label's width over its height in
                                // millimetres, so a 50 × 25 mm label gives 2.0 and a 300 dp wide
                                // box 150 dp tall. The padding comes after the ratio, so the image
                                // sits 4 dp inside that box.
                                Image(
                                    bitmap = img,
                                    contentDescription = null,
                                    modifier = Modifier
                                        .width(300.dp)
                                        .aspectRatio((size.widthMm / size.heightMm).toFloat())
                                        .padding(4.dp)
                                )
                            }
                            // qty is the number of times this exact label occurs in the batch,
                            // always at least 1.
                            Text(
                                "× $qty",
                                style = MaterialTheme.typography.headlineSmall,
                                fontWeight = FontWeight.ExtraBold,
                                color = MaterialTheme.colorScheme.primary
                            )
                        }
                    }
                }
                // This total counts every copy, so [A, B, A] reports 3 to print even though only
                // two previews are shown.
                Text(
                    tr("Label", "الملصق", "লেবেল") + ": " + size.displayName + "  ·  " +
                        batch.labels.size + " " + tr("to print", "للطباعة", "টি প্রিন্ট হবে"),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold
                )
                // A blank printer name is checked first, so it wins over any probe result. Until
                // the probe returns, only the name is shown.
                val status = when {
                    printerName.isBlank() -> "🟠 " + tr(
                        "No label printer chosen — Settings → Printer → Barcode label printer",
                        "لم تُحدد طابعة ملصقات — الإعدادات ← الطابعة ← طابعة ملصقات الباركود",
                        "লেবেল প্রিন্টার বাছা হয়নি — সেটিংস → প্রিন্টার → বারকোড লেবেল প্রিন্টার"
                    )
                    ready == null -> "🟡 $printerName"
                    ready == true -> "🟢 " + tr("Ready", "جاهزة", "প্রস্তুত") + " · " + printerName
                    else -> "🔴 " + tr("Not connected", "غير متصلة", "সংযুক্ত নয়") + " · " + printerName
                }
                // These branches follow the same order as the status text. A pending probe (null)
                // falls through to the theme's muted colour.
                val statusColor = when {
                    printerName.isBlank() -> Color(0xFFE65100)
                    ready == true -> Color(0xFF2E7D32)
                    ready == false -> Color(0xFFC62828)
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                }
                // The status line updates on its own when the probe finishes, because ready is
                // observable state.
                Text(status, color = statusColor, fontWeight = FontWeight.Bold)
            }
        },
        confirmButton = {
            Button(onClick = { onPrint(); onDismiss() }, enabled = printerName.isNotBlank() && batch.labels.isNotEmpty()) {
                // The surrounding button stays disabled when no printer is named or the batch is
                // empty. Its label shows the same total copy count as the summary line.
                Icon(Icons.Default.Print, null, Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                // The count is batch.labels.size, so duplicate labels are each counted here.
                Text(tr("Print", "طباعة", "প্রিন্ট") + " (${batch.labels.size})", fontWeight = FontWeight.Bold)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Close") }
        }
    )
}
