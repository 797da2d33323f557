/*
 * Holds ready-made composable lambdas that draw the icons and labels of a manual purchase items
 * dialog. Each one is a val of a composable function type. It is built once when the object is
 * first used, so every caller gets the same lambda instance rather than a new one. The labels pass
 * English, Arabic and Bengali strings to tr. Colors are read from MaterialTheme when the lambda
 * draws, except where a fixed color is given.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.velrovel.souqpulse.utils.tr

object ManualPurchaseSlots {
  /**
   * Plain close icon with no content description, drawn in the icon's default tint.
   */
  val closeIconShared: @Composable () -> Unit =
      {
        Icon(Icons.Default.Close, contentDescription = null)
      }

  /**
   * The color is a fixed packed ARGB Long, so unlike the other labels it does not follow the
   * theme.
   */
  val inStockTextShared: @Composable () -> Unit =
      {
        Text(
            text =
                tr(
                    en = "in stock",
                    ar = "في المخزون",
                    bn = "স্টকে আছে",
                ),
            color = Color(4279599165),
        )
      }

  val autoTextShared: @Composable () -> Unit =
      {
        Text(
            text =
                tr(
                    en = "auto",
                    ar = "تلقائي",
                    bn = "অটো",
                ),
            color = MaterialTheme.colorScheme.outline,
        )
      }

  /**
   * Zero amount placeholder with three decimal places in the outline color; sellPricePlaceholder draws
   * exactly the same.
   */
  val costPlaceholder: @Composable () -> Unit =
      {
        Text(text = "0.000", color = MaterialTheme.colorScheme.outline)
      }

  val sellPricePlaceholder: @Composable () -> Unit =
      {
        Text(text = "0.000", color = MaterialTheme.colorScheme.outline)
      }

  /**
   * Same close icon, tinted with the theme's error color.
   */
  val closeIconErrorShared: @Composable () -> Unit =
      {
        Icon(
            Icons.Default.Close,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.error,
        )
      }

  /**
   * The RowScope receiver lets this fill a row-based slot such as button content, drawing a 16 dp
   * icon, a 6 dp gap and then the label; the row count is fixed text.
   */
  val fiveMoreRowsShared: @Composable RowScope.() -> Unit =
      {
        Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text =
                tr(
                    en = "5 more rows",
                    ar = "5 أسطر أخرى",
                    bn = "আরও ৫ লাইন",
                )
        )
      }

  /**
   * Paid in full and credit labels for the two payment choices.
   */
  val paidInFullShared: @Composable () -> Unit =
      {
        Text(
            text =
                tr(
                    en = "Paid in full",
                    ar = "مدفوع بالكامل",
                    bn = "পুরো টাকা দিলাম",
                )
        )
      }

  val notPaidShared: @Composable () -> Unit =
      {
        Text(
            text =
                tr(
                    en = "Not paid (credit)",
                    ar = "غير مدفوع (آجل)",
                    bn = "টাকা দিইনি (বাকি)",
                )
        )
      }

  /**
   * Same icon, gap and label layout as fiveMoreRowsShared, but with an 18 dp icon.
   */
  val addToListOnlyShared: @Composable RowScope.() -> Unit =
      {
        Icon(
            Icons.AutoMirrored.Filled.PlaylistAdd,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text =
                tr(
                    en = "Add to the list only",
                    ar = "أضف إلى القائمة فقط",
                    bn = "শুধু লিস্টে যোগ করুন",
                )
        )
      }
}
