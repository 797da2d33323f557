/*
 * The customer screen: a second window, for a monitor turned to the customer, that follows the
 * cashier's cart — each line with its quantity and amount, and the total to pay. With an empty
 * cart it shows the shop's welcome. It opens on the second monitor when there is one.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.AuthManager
import com.velrovel.souqpulse.utils.LocalAppLanguage
import com.velrovel.souqpulse.utils.tr
import java.awt.GraphicsEnvironment
import java.util.Locale

/** Opens the customer screen window while [CustomerDisplayWindow] stays in the composition. */
@Composable
fun CustomerDisplayWindow(viewModel: PosViewModel) {
    val uiState by viewModel.uiState.collectAsState()
    val settings = uiState.settings
    val state = rememberWindowState(size = DpSize(800.dp, 600.dp), position = remember { secondScreenPosition() })
    Window(
        onCloseRequest = {},
        state = state,
        title = tr("Customer screen", "شاشة العميل", "কাস্টমার স্ক্রিন"),
        focusable = false,
    ) {
        CompositionLocalProvider(LocalAppLanguage provides settings.language) {
            val name = (if (settings.language == AppLanguage.ARABIC) settings.storeNameAr.ifBlank { settings.storeNameEn }
                else settings.storeNameEn.ifBlank { settings.storeNameAr }).ifBlank { AuthManager.getProfile()?.companyName.orEmpty() }
            val money = { v: Double -> settings.currencySymbol + " " + String.format(Locale.US, "%.3f", v) }
            Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).padding(24.dp)) {
                Text(name, fontSize = 28.sp, fontWeight = FontWeight.Bold, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Center)
                HorizontalDivider(Modifier.padding(vertical = 12.dp))
                if (uiState.cartItems.isEmpty()) {
                    Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                        Text(settings.poleDisplayWelcome.ifBlank { tr("Welcome", "أهلاً وسهلاً", "স্বাগতম") }, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                    }
                } else {
                    LazyColumn(Modifier.weight(1f).fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(uiState.cartItems) { line ->
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                Text(line.product.name, fontSize = 22.sp, modifier = Modifier.weight(1f))
                                Text("${line.quantity} × ${String.format(Locale.US, "%.3f", line.unitPrice)}", fontSize = 18.sp,
                                    color = DesignTokens.TextSecondary, modifier = Modifier.padding(horizontal = 12.dp))
                                Text(money(line.totalPrice), fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                    HorizontalDivider(Modifier.padding(vertical = 12.dp))
                    if (uiState.discountAmount > 0) {
                        Row(Modifier.fillMaxWidth()) {
                            Text(tr("Discount", "الخصم", "ছাড়"), fontSize = 22.sp, modifier = Modifier.weight(1f))
                            Text("- " + money(uiState.discountAmount), fontSize = 22.sp)
                        }
                    }
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(tr("Total", "الإجمالي", "মোট"), fontSize = 34.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Text(money(uiState.totalAmount), fontSize = 40.sp, fontWeight = FontWeight.ExtraBold, color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        }
    }
}

/** The top-left corner of the second monitor, or the platform's choice with one monitor. */
private fun secondScreenPosition(): WindowPosition = runCatching {
    val screens = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
    if (screens.size < 2) WindowPosition.PlatformDefault
    else screens[1].defaultConfiguration.bounds.let { WindowPosition(it.x.dp, it.y.dp) }
}.getOrDefault(WindowPosition.PlatformDefault)
