/*
 * Supplies the inner content for the receipt dialog's buttons and labels as small private
 * composables, each passed as a button's content. Most share one layout: an 18 dp icon, a 6 dp gap
 * and a bold caption whose English, Arabic and Bengali wording goes through tr.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.AssignmentReturn
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velrovel.souqpulse.utils.tr

/**
 * Plain label with no icon; all three wordings of the caption are handed to tr together.
 */
@Composable internal fun CustomerWhatsAppLabel() { Text(tr("Customer WhatsApp number", "رقم واتساب العميل", "গ্রাহকের WhatsApp নম্বর")) }
/**
 * Renders the fixed digits as given, with no tr lookup, so it reads the same in every language.
 */
@Composable private fun PhoneNumberText() { Text("9123 4567") }
/**
 * The RowScope receiver means this can only be called inside a row, such as a Material 3 Button's
 * content lambda. The icon has a null content description because the caption beside it already
 * names the action.
 */
@Composable internal fun RowScope.WhatsAppButtonContent() { Icon(Icons.AutoMirrored.Filled.Send, null, modifier = Modifier.size(18.dp)); Spacer(modifier = Modifier.width(6.dp)); Text("WhatsApp", fontWeight = FontWeight.Bold) }
@Composable internal fun RowScope.SavePdfInvoiceButtonContent() { Icon(Icons.Default.PictureAsPdf, null, modifier = Modifier.size(18.dp)); Spacer(modifier = Modifier.width(6.dp)); Text(tr("Save PDF Invoice", "حفظ فاتورة PDF", "PDF ইনভয়েস সংরক্ষণ"), fontWeight = FontWeight.Bold) }
@Composable internal fun RowScope.ReturnItemsButtonContent() { Icon(Icons.AutoMirrored.Filled.AssignmentReturn, null, modifier = Modifier.size(18.dp)); Spacer(modifier = Modifier.width(6.dp)); Text(tr("Return items", "إرجاع أصناف", "আইটেম রিটার্ন"), fontWeight = FontWeight.Bold) }
@Composable internal fun RowScope.EditButtonContent() { Icon(Icons.Default.Edit, null, modifier = Modifier.size(18.dp)); Spacer(modifier = Modifier.width(6.dp)); Text(tr("Edit", "تعديل", "এডিট"), fontWeight = FontWeight.Bold) }
/**
 * Reuses the Edit icon, as do EditButtonContent and ChangePaymentButtonContent, so only the
 * caption tells these three buttons apart.
 */
@Composable private fun RowScope.TakeOffDueButtonContent() { Icon(Icons.Default.Edit, null, modifier = Modifier.size(18.dp)); Spacer(modifier = Modifier.width(6.dp)); Text(tr("Take off customer's due", "خصم من دين العميل", "বাকি থেকে কাটুন"), fontWeight = FontWeight.Bold) }
@Composable private fun RowScope.ChangePaymentButtonContent() { Icon(Icons.Default.Edit, null, modifier = Modifier.size(18.dp)); Spacer(modifier = Modifier.width(6.dp)); Text(tr("Change payment", "تغيير الدفع", "পেমেন্ট বদলান"), fontWeight = FontWeight.Bold) }
@Composable private fun RowScope.DeleteButtonContent() { Icon(Icons.Default.Delete, null, modifier = Modifier.size(18.dp)); Spacer(modifier = Modifier.width(6.dp)); Text(tr("Delete", "حذف", "ডিলিট"), fontWeight = FontWeight.Bold) }
/**
 * A smaller 16 dp icon, a 4 dp gap and regular weight give Print a lighter look than the other
 * buttons.
 */
@Composable internal fun RowScope.PrintButtonContent() { Icon(Icons.Default.Print, null, modifier = Modifier.size(16.dp)); Spacer(modifier = Modifier.width(4.dp)); Text(tr("Print", "طباعة", "প্রিন্ট")) }
/**
 * Caption only, with no icon, but the RowScope receiver keeps it usable in the same button content
 * slot.
 */
@Composable internal fun RowScope.CloseButtonContent() { Text(tr("Close", "إغلاق", "বন্ধ")) }
