/*
 * Holds dialog content as top-level composable lambda values, so each lambda object is built once
 * and the same instance is handed to callers on every recomposition. Most are parameterless slots
 * that draw one icon or one label. The last two take a RowScope receiver, which matches a
 * row-based content slot such as a Material3 button's. Labels pass English, Arabic and Bengali
 * wording to tr. Every icon sets contentDescription to null, so accessibility services skip it and
 * the surrounding control must carry its own label.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.utils.tr

/* -----------------------------------------------------------------------------
   Shared composable lambda singletons used by the exchange dialog
----------------------------------------------------------------------------- */
@Suppress("ktlint:standard:property-naming")
internal val exchangeReturnQtyMinusIcon =
    @Composable {
        Icon(Icons.Default.Remove, contentDescription = null)
    }

@Suppress("ktlint:standard:property-naming")
internal val exchangeReturnQtyPlusIcon =
    @Composable {
        Icon(Icons.Default.Add, contentDescription = null)
    }

@Suppress("ktlint:standard:property-naming")
internal val exchangeSearchPlaceholder =
    @Composable {
        // tr is called inside the lambda, so the label is looked up each time this slot composes
        // rather than once when the value is created.
        Text(tr("Search item name or barcode", "ابحث بالاسم أو الباركود", "আইটেমের নাম বা বারকোড খুঁজুন"))
    }

@Suppress("ktlint:standard:property-naming")
internal val exchangeSearchIcon =
    @Composable {
        Icon(Icons.Default.Search, contentDescription = null)
    }

@Suppress("ktlint:standard:property-naming")
internal val exchangeNewQtyMinusIcon =
    @Composable {
        Icon(Icons.Default.Remove, contentDescription = null)
    }

@Suppress("ktlint:standard:property-naming")
internal val exchangeNewQtyPlusIcon =
    @Composable {
        Icon(Icons.Default.Add, contentDescription = null)
    }

@Suppress("ktlint:standard:property-naming")
internal val exchangeRemoveLineIcon =
    @Composable {
        // Only this icon sets an explicit tint, taken from the shared ReturnRed value; the other
        // icons use the content color the surrounding composable provides.
        Icon(Icons.Default.Close, contentDescription = null, tint = ReturnRed)
    }

@Suppress("ktlint:standard:property-naming")
internal val exchangeReasonLabel =
    @Composable {
        Text(tr("Reason (optional)", "السبب (اختياري)", "কারণ (ঐচ্ছিক)"))
    }

@Suppress("ktlint:standard:property-naming")
internal val exchangeCashLabel =
    @Composable {
        Text(tr("Cash", "نقداً", "ক্যাশ"))
    }

@Suppress("ktlint:standard:property-naming")
internal val exchangeCashIcon =
    @Composable {
        // The fixed 16.dp size keeps this icon small beside its label; without it, Icon falls back
        // to its default 24.dp.
        Icon(
            Icons.Default.Payments,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

@Suppress("ktlint:standard:property-naming")
internal val exchangeCardLabel =
    @Composable {
        Text(tr("Card", "بطاقة", "কার্ড"))
    }

@Suppress("ktlint:standard:property-naming")
internal val exchangeCardIcon =
    @Composable {
        Icon(
            Icons.Default.CreditCard,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
    }

/**
 * With a RowScope receiver, this lambda can be passed straight to a row content slot, and its text
 * becomes a child of that row.
 */
@Suppress("ktlint:standard:property-naming")
internal val exchangeCloseButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(tr("Close", "إغلاق", "বন্ধ"))
    }

/**
 * Children are placed in the row's reading order: the lock icon, then a 6.dp gap, then the bold
 * label. The Spacer only needs a width because a row arranges its children along the horizontal
 * axis.
 */
@Suppress("ktlint:standard:property-naming")
internal val exchangeSaveEditButtonContent: @Composable RowScope.() -> Unit =
    {
        Icon(
            Icons.Default.Lock,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(Modifier.width(6.dp))
        Text(
            tr("Save edit (admin PIN)", "حفظ التعديل (رمز المدير)", "এডিট সেভ (অ্যাডমিন পিন)"),
            fontWeight = FontWeight.Bold
        )
    }
