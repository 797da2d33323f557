/*
 * Supplies fixed composable content to the device settings UI: plain text labels, and rows made of
 * an icon, a spacer and a label. They are vals on an object, so each lambda is built once and
 * every access returns the same instance. Plain labels have type () -> Unit and can fill any
 * content slot. Row contents are RowScope extensions, so they can only be invoked where the caller
 * provides a RowScope receiver.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bluetooth
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.utils.tr

// Shared composable lambdas used by the device settings screen (DeviceSettingsUi.kt).
object DeviceSettingsSlots {
  /**
   * Every label passes three strings to tr in the same order, so a new label should follow that
   * order.
   */
  val printerIpLabel: @Composable () -> Unit = {
    Text(text = tr("Printer IP address", "\u0639\u0646\u0648\u0627\u0646 IP \u0644\u0644\u0637\u0627\u0628\u0639\u0629", "\u09AA\u09CD\u09B0\u09BF\u09A8\u09CD\u099F\u09BE\u09B0\u09C7\u09B0 IP \u09A0\u09BF\u0995\u09BE\u09A8\u09BE"), modifier = Modifier)
  }

  /**
   * This text goes straight to Text without tr, so it is the same literal every time it is shown.
   */
  val printerIpPlaceholder: @Composable () -> Unit = {
    Text(text = "192.168.1.87", modifier = Modifier)
  }

  val printerPortLabel: @Composable () -> Unit = {
    Text(text = tr("Port", "\u0627\u0644\u0645\u0646\u0641\u0630", "\u09AA\u09CB\u09B0\u09CD\u099F"), modifier = Modifier)
  }

  /**
   * The icon has a null contentDescription, so accessibility services announce only the label
   * beside it. The 16.dp icon and 6.dp gap match the file-download row.
   */
  val openBluetoothSettingsButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Bluetooth, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = tr("Open Windows Bluetooth settings", "\u0641\u062A\u062D \u0625\u0639\u062F\u0627\u062F\u0627\u062A \u0628\u0644\u0648\u062A\u0648\u062B \u0648\u064A\u0646\u062F\u0648\u0632", "Windows Bluetooth \u09B8\u09C7\u099F\u09BF\u0982\u09B8 \u0996\u09C1\u09B2\u09C1\u09A8"), modifier = Modifier, fontWeight = FontWeight.Bold)
  }

  /**
   * This row uses a 4.dp gap and a normal-weight label, unlike the two bold rows with 6.dp gaps.
   */
  val searchAgainButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.Refresh, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(4.dp))
    Text(text = tr("Search again", "\u0628\u062D\u062B \u0645\u062C\u062F\u062F\u0627\u064B", "\u0986\u09AC\u09BE\u09B0 \u0996\u09C1\u0981\u099C\u09C1\u09A8"), modifier = Modifier)
  }

  val priceTotalLabel: @Composable () -> Unit = {
    Text(text = tr("Price (total)", "\u0627\u0644\u0633\u0639\u0631 (\u0627\u0644\u0625\u062C\u0645\u0627\u0644\u064A)", "\u09A6\u09BE\u09AE (\u09AE\u09CB\u099F)"), modifier = Modifier)
  }

  val weightKgLabel: @Composable () -> Unit = {
    Text(text = tr("Weight (kg)", "\u0627\u0644\u0648\u0632\u0646 (\u0643\u063A)", "\u0993\u099C\u09A8 (\u0995\u09C7\u099C\u09BF)"), modifier = Modifier)
  }

  /**
   * Bold, like the Bluetooth row, with the same icon size and spacing.
   */
  val savePluListButtonContent: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Default.FileDownload, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(modifier = Modifier.width(6.dp))
    Text(text = tr("Save PLU list for CL-Works (CSV)", "\u062D\u0641\u0638 \u0642\u0627\u0626\u0645\u0629 PLU \u0644\u0628\u0631\u0646\u0627\u0645\u062C CL-Works", "CL-Works-\u098F\u09B0 \u099C\u09A8\u09CD\u09AF PLU \u09A4\u09BE\u09B2\u09BF\u0995\u09BE \u09B8\u09C7\u09AD (CSV)"), modifier = Modifier, fontWeight = FontWeight.Bold)
  }

  val tryStickerLabel: @Composable () -> Unit = {
    Text(text = tr("Try a label — type or scan the number on the sticker", "جرّب ملصقاً — اكتب أو امسح الرقم", "একটা লেবেল পরীক্ষা করুন — স্টিকারের নম্বর লিখুন বা স্ক্যান করুন"), modifier = Modifier)
  }

  /**
   * A fixed 13-digit literal, shown as is without tr, like the other unlocalized text here.
   */
  val tryStickerPlaceholder: @Composable () -> Unit = {
    Text(text = "2200123015005", modifier = Modifier)
  }
}
