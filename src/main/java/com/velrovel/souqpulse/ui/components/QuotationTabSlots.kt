/*
 * Holds the quotation tab's fixed icons, labels, placeholders and button bodies as composable
 * lambdas, created once when the object is first used. Each private property owns one lambda, and
 * a matching public getter returns that same instance, so callers can pass it straight into an
 * icon, label, placeholder or button slot. Lambdas with a RowScope receiver are for slots that lay
 * their content out in a row, such as button bodies. None of them captures caller state; their
 * only inputs are theme colors and tr.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velrovel.souqpulse.utils.tr

// Shared, state-free composable lambdas used by the quotation tab.
internal object QuotationTabSlots {
  /**
   * The 18.dp size matches the other small action icons here, so leading icons line up. The null
   * content description means the icon itself gives screen readers no text.
   */
  private val newQuotationIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Description, null, Modifier.size(18.dp))
  }

  /**
   * maxLines = 1 keeps the label on one line, so a longer variant from tr is clipped instead of
   * wrapping.
   */
  private val newQuotationLabel: @Composable () -> Unit = {
    Text(
      tr(
        "New quotation",
        "عرض سعر جديد",
        "নতুন কোটেশন",
      ),
      fontWeight = FontWeight.SemiBold,
      maxLines = 1,
    )
  }

  private val historyIcon: @Composable () -> Unit = {
    Icon(Icons.Default.History, null, Modifier.size(18.dp))
  }

  /**
   * Icon, a 6.dp spacer, then text. The spacer is the only gap, because RowScope content packs
   * side by side with no spacing.
   */
  private val pdfFolderButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.FolderOpen, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(
      tr(
        "PDF folder",
        "مجلد PDF",
        "PDF ফোল্ডার",
      ),
    )
  }

  /**
   * Text-only button body with no icon. The three strings go to tr, which decides the text that is
   * shown.
   */
  private val okButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      tr(
        "OK",
        "حسناً",
        "ঠিক আছে",
      ),
    )
  }

  private val startNewButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      tr(
        "Start new",
        "ابدأ من جديد",
        "নতুন শুরু করুন",
      ),
    )
  }

  private val openPdfButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PictureAsPdf, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text(
      tr(
        "Open PDF",
        "فتح PDF",
        "PDF খুলুন",
      ),
    )
  }

  /**
   * Same icon and spacing as whatsAppButtonContent but with a bold label. The name is a fixed
   * literal that skips tr, so it reads the same in every language.
   */
  private val whatsAppBoldButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("WhatsApp", fontWeight = FontWeight.Bold)
  }

  /**
   * Has no size modifier, so it keeps Icon's default size, unlike the 18.dp icons elsewhere.
   */
  private val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, null)
  }

  private val customerNameLabel: @Composable () -> Unit = {
    Text(
      tr(
        "Customer name",
        "اسم العميل",
        "কাস্টমারের নাম",
      ),
    )
  }

  private val phoneLabel: @Composable () -> Unit = {
    Text(
      tr(
        "Phone / WhatsApp",
        "الهاتف / واتساب",
        "ফোন / WhatsApp",
      ),
    )
  }

  /**
   * Only the label text is defined here; whether a note is actually optional is decided wherever
   * this label is used.
   */
  private val noteLabel: @Composable () -> Unit = {
    Text(
      tr(
        "Note (optional) — e.g. delivery, warranty",
        "ملاحظة (اختياري) — مثل التوصيل أو الضمان",
        "\u09a8\u09cb\u099f (\u0990\u099a\u09cd\u099b\u09bf\u0995) \u2014 \u09af\u09c7\u09ae\u09a8 \u09a1\u09c7\u09b2\u09bf\u09ad\u09be\u09b0\u09bf, \u0993\u09af\u09bc\u09be\u09b0\u09c7\u09a8\u09cd\u099f\u09bf",
      ),
    )
  }

  private val scanPlaceholder: @Composable () -> Unit = {
    Text(
      tr(
        "Scan barcode or type a name, then Enter",
        "امسح الباركود أو اكتب الاسم ثم Enter",
        "বারকোড স্ক্যান করুন বা নাম লিখে Enter চাপুন",
      ),
    )
  }

  /**
   * The tint comes from the theme's primary color at composition time, so it follows theme changes
   * instead of using a fixed color.
   */
  private val scannerIcon: @Composable () -> Unit = {
    Icon(Icons.Default.QrCodeScanner, null, tint = MaterialTheme.colorScheme.primary)
  }

  /**
   * Stacks a large muted scanner icon over a hint, centered horizontally, with 28.dp of padding
   * around both.
   */
  private val emptyItems: @Composable () -> Unit = {
    Column(
      modifier = Modifier.padding(28.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // The positional arguments are image, content description, modifier and tint. The outline
      // color keeps this 40.dp icon muted beside the 18.dp action icons.
      Icon(
        Icons.Default.QrCodeScanner,
        null,
        Modifier.size(40.dp),
        MaterialTheme.colorScheme.outline,
      )
      // Adds the 8.dp vertical gap, because Column adds no spacing between its children.
      Spacer(Modifier.height(8.dp))
      // onSurfaceVariant gives secondary-text contrast, the same color that emptyHistory uses.
      Text(
        tr(
          "No items yet — scan or search",
          "لا توجد أصناف بعد — امسح أو ابحث",
          "এখনো কোনো আইটেম নেই — স্ক্যান করুন বা খুঁজুন",
        ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
      )
    }
  }

  private val clearButtonContent: @Composable RowScope.() -> Unit = {
    Text(
      tr(
        "Clear",
        "مسح",
        "মুছুন",
      ),
    )
  }

  /**
   * Uses an 8.dp gap and bold text, unlike the 6.dp gap and plain text of the other PDF buttons,
   * so it stands apart from them.
   */
  private val savePdfButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PictureAsPdf, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text(
      tr(
        "Save PDF",
        "حفظ PDF",
        "PDF সেভ",
      ),
      fontWeight = FontWeight.Bold,
    )
  }

  /**
   * Paired with addIcon at the same 18.dp size, so the two controls take equal space.
   */
  private val removeIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Remove, null, Modifier.size(18.dp))
  }

  private val addIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Add, null, Modifier.size(18.dp))
  }

  /**
   * A literal zero shown as hint text. It does not go through tr, so it looks the same in every
   * language.
   */
  private val zeroAmountPlaceholder: @Composable () -> Unit = {
    Text("0.000")
  }

  /**
   * Tinted with the theme's error color, unlike the neutral icons in this object.
   */
  private val deleteIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, null, tint = MaterialTheme.colorScheme.error)
  }

  /**
   * The padding is on the Text itself, so it gets the same 28.dp space as emptyItems without a
   * wrapping Column.
   */
  private val emptyHistory: @Composable () -> Unit = {
    Text(
      tr(
        "No quotations yet.",
        "\u0644\u0627 \u062a\u0648\u062c\u062f \u0639\u0631\u0648\u0636 \u0623\u0633\u0639\u0627\u0631 \u0628\u0639\u062f.",
        "\u098f\u0996\u09a8\u09cb \u0995\u09cb\u09a8\u09cb \u0995\u09cb\u099f\u09c7\u09b6\u09a8 \u09a8\u09c7\u0987\u0964",
      ),
      modifier = Modifier.padding(28.dp),
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
  }

  /**
   * Shorter twin of openPdfButtonContent with the fixed label "PDF", which skips tr.
   */
  private val pdfButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.PictureAsPdf, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("PDF")
  }

  private val whatsAppButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("WhatsApp")
  }

  /**
   * Each getter returns the stored property instead of building a new lambda. Repeated calls
   * therefore give the identical object, and a slot parameter stays equal across recompositions.
   */
  fun getNewQuotationIcon(): @Composable () -> Unit = newQuotationIcon

  fun getNewQuotationLabel(): @Composable () -> Unit = newQuotationLabel

  fun getHistoryIcon(): @Composable () -> Unit = historyIcon

  fun getPdfFolderButtonContent(): @Composable RowScope.() -> Unit = pdfFolderButtonContent

  fun getOkButtonContent(): @Composable RowScope.() -> Unit = okButtonContent

  fun getStartNewButtonContent(): @Composable RowScope.() -> Unit = startNewButtonContent

  fun getOpenPdfButtonContent(): @Composable RowScope.() -> Unit = openPdfButtonContent

  fun getWhatsAppBoldButtonContent(): @Composable RowScope.() -> Unit = whatsAppBoldButtonContent

  fun getCloseIcon(): @Composable () -> Unit = closeIcon

  fun getCustomerNameLabel(): @Composable () -> Unit = customerNameLabel

  fun getPhoneLabel(): @Composable () -> Unit = phoneLabel

  fun getNoteLabel(): @Composable () -> Unit = noteLabel

  fun getScanPlaceholder(): @Composable () -> Unit = scanPlaceholder

  fun getScannerIcon(): @Composable () -> Unit = scannerIcon

  fun getEmptyItems(): @Composable () -> Unit = emptyItems

  fun getClearButtonContent(): @Composable RowScope.() -> Unit = clearButtonContent

  fun getSavePdfButtonContent(): @Composable RowScope.() -> Unit = savePdfButtonContent

  fun getRemoveIcon(): @Composable () -> Unit = removeIcon

  fun getAddIcon(): @Composable () -> Unit = addIcon

  fun getZeroAmountPlaceholder(): @Composable () -> Unit = zeroAmountPlaceholder

  fun getDeleteIcon(): @Composable () -> Unit = deleteIcon

  fun getEmptyHistory(): @Composable () -> Unit = emptyHistory

  fun getPdfButtonContent(): @Composable RowScope.() -> Unit = pdfButtonContent

  /**
   * Like every getter here, this only exposes a private field, so adding a new shared lambda takes
   * both a property and a getter.
   */
  fun getWhatsAppButtonContent(): @Composable RowScope.() -> Unit = whatsAppButtonContent
}
