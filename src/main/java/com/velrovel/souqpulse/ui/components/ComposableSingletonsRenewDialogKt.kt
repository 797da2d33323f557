/*
 * Provides small composables for the renew dialog: button labels, a field label and a copy icon.
 * Each passes English, Arabic and Bengali wording to tr. The RowScope functions must be called
 * inside a Row-scoped content lambda, where the icon, spacer and text sit side by side.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velrovel.souqpulse.utils.tr

// Fixed content of the renew dialog's buttons, fields and icons.
@Composable
internal fun RowScope.tryAgainLabel() {
          Text(tr("Try again", "حاول مرة أخرى", "আবার চেষ্টা করুন"))
        }

/**
 * Has no RowScope receiver, so it can be used in any composable content lambda; its wording marks
 * the reference as optional.
 */
@Composable
internal fun referenceLabel() {
          Text(tr("Reference / transaction no. (optional)", "المرجع / رقم العملية (اختياري)", "রেফারেন্স / ট্রানজেকশন নং (ঐচ্ছিক)"))
        }

@Composable
internal fun RowScope.choosePictureLabel() {
              // The contentDescription is null because the Text beside it already names the
              // action, so accessibility services treat the icon as decorative.
              Icon(Icons.Default.Image, null, Modifier.size(18.dp))
              Spacer(Modifier.width(6.dp))
              Text(tr("Choose picture", "اختر صورة", "ছবি বাছুন"))
            }

@Composable
internal fun RowScope.pasteScreenshotLabel() {
              Icon(Icons.Default.ContentPaste, null, Modifier.size(18.dp))
              Spacer(Modifier.width(6.dp))
              Text(tr("Paste screenshot", "لصق لقطة الشاشة", "স্ক্রিনশট পেস্ট"))
            }

@Composable
internal fun RowScope.sendPaymentLabel() {
              Icon(Icons.AutoMirrored.Filled.Send, null, Modifier.size(18.dp))
              Spacer(Modifier.width(6.dp))
              // Bold weight sets this label apart from every other label here.
              Text(tr("Send payment", "إرسال الدفع", "পেমেন্ট পাঠান"), fontWeight = FontWeight.Bold)
            }

@Composable
internal fun RowScope.checkNowLabel() {
              // At 16 dp this icon is smaller than the 18 dp icons in choosePictureLabel,
              // pasteScreenshotLabel and sendPaymentLabel.
              Icon(Icons.Default.Refresh, null, Modifier.size(16.dp))
              Spacer(Modifier.width(6.dp))
              Text(tr("I have paid — check now", "دفعت — تحقق الآن", "পেমেন্ট করেছি — এখন দেখুন"))
            }

@Composable
internal fun RowScope.closeLabel() {
          Text(tr("Close", "إغلاق", "বন্ধ"))
        }

@Composable
internal fun copyIcon() {
          // Unlike the other icons, this one has a contentDescription, because no Text sits beside
          // it to name it.
          Icon(Icons.Default.ContentCopy, tr("Copy", "نسخ", "কপি"), Modifier.size(16.dp))
        }

@Composable
internal fun RowScope.payNowLabel() {
                Icon(Icons.AutoMirrored.Filled.OpenInNew, null, Modifier.size(16.dp))
                // This 4 dp gap is narrower than the 6 dp gaps in the other icon labels.
                Spacer(Modifier.width(4.dp))
                Text(tr("Pay now", "ادفع الآن", "এখনই পেমেন্ট"))
              }
