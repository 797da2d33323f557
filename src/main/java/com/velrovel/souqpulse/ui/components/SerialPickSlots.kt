/*
 * Holds the fixed text and icon content of a serial-number pick dialog as composable lambdas. They
 * are created once in an object and shared across recompositions.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

import com.velrovel.souqpulse.utils.tr

object SerialPickSlots {
    /**
     * The RowScope receiver means this can only be passed where a row-scoped content slot is
     * expected.
     */
    val sellWithoutImeiButtonContent: @Composable RowScope.() -> Unit = {
        Text(tr("Sell without IMEI", "بيع بدون IMEI", "IMEI ছাড়া বিক্রি"))
    }
    
    val lastDigitsPlaceholder: @Composable () -> Unit = {
        Text(
            tr(
                "Type or scan the last digits",
                "اكتب أو امسح آخر الأرقام",
                "শেষের কয়েকটা ডিজিট লিখুন বা স্ক্যান করুন"
            )
        )
    }
    
    val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }
}
