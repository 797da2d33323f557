/*
 * Shows the shop sync dialogs chosen from a ShopSync.Status. These are a restore progress dialog
 * whose dismiss request does nothing, an admin-only notice while shop data is awaited, and an
 * admin-only two-step choice between server data and this computer's data. ShopSyncDialogs is the
 * entry point: it dispatches on the status and hands the two choice callbacks down to
 * ShopDataChoiceDialog, which calls exactly one of them, and only after a confirm step. Each
 * dialog keeps its own hide flag in remember state, so a closed dialog stays hidden only while it
 * remains in composition. All text is picked through tr from English, Arabic and Bengali strings.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.velrovel.souqpulse.utils.ShopSync
import com.velrovel.souqpulse.utils.tr

/** Display name of a synced data kind, or null for kinds that aren't listed. */
@Composable
private fun kindLabel(kind: String): String? = when (kind) {
    "purchases" -> tr("Purchases", "المشتريات", "পারচেজ")
    "products" -> tr("Items", "المنتجات", "আইটেম")
    "used_buys" -> tr("Used items bought", "المشتريات المستعملة", "পুরনো মাল কেনা")
    "service_jobs" -> tr("Service jobs", "طلبات الصيانة", "সার্ভিস")
    "quotations" -> tr("Quotations", "عروض الأسعار", "কোটেশন")
    "customers" -> tr("Customers", "العملاء", "কাস্টমার")
    "transactions" -> tr("Sales & expenses", "المبيعات والمصروفات", "বিক্রি ও খরচ")
    else -> null
}

/**
 * Shows the dialog that fits the current shop sync [status]: restore progress
 * for everyone, the data choice and the waiting notice for admins only.
 */
@Composable
fun ShopSyncDialogs(
    status: ShopSync.Status,
    isAdmin: Boolean,
    onUseServerData: () -> Unit,
    onUseThisComputer: () -> Unit
) {
    // At most one dialog is composed per status. Unmatched statuses render nothing, and so do
    // NeedsChoice and Waiting when isAdmin is false, so non-admins only ever see the restore
    // progress.
    when (status) {
        is ShopSync.Status.Restoring -> CrossPlatformDialog(
            onDismissRequest = { },
            title = { Text(tr("Getting shop data", "جارٍ جلب بيانات المتجر", "দোকানের তথ্য আনা হচ্ছে")) },
            content = {
                Column(
                    Modifier.widthIn(min = 360.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Text(
                        tr("Items, categories, sales, expenses, customers, dues, purchases, service jobs, users and settings are coming from the server. Please keep GPOS open.", "المنتجات والفئات والمبيعات والمصروفات والعملاء والديون والمشتريات والصيانة والمستخدمون والإعدادات تأتي من الخادم. يرجى إبقاء GPOS مفتوحاً.", "আইটেম, ক্যাটাগরি, বিক্রি, খরচ, কাস্টমার, বাকি, পারচেজ, সার্ভিস, ইউজার আর সেটিংস সার্ভার থেকে আসছে। GPOS খোলা রাখুন।")
                    )
                    // With a known total the bar is determinate: done 3 of total 12 fills it to
                    // 0.25 and prints "3 / 12". A total of 0 or less falls through to the
                    // indeterminate bar, which also keeps a zero divisor out of the progress
                    // lambda.
                    if (status.total > 0) {
                        LinearProgressIndicator(progress = { status.done.toFloat() / status.total }, modifier = Modifier.fillMaxWidth())
                        Text("${status.done} / ${status.total}", style = MaterialTheme.typography.bodySmall)
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
            },
            confirmButton = { }
        )
        is ShopSync.Status.NeedsChoice -> if (isAdmin) ShopDataChoiceDialog(status, onUseServerData, onUseThisComputer)
        ShopSync.Status.Waiting -> if (isAdmin) WaitingForShopDataDialog()
        else -> Unit
    }
}

/** Notice that the shop's data is still on its way; can be closed for as long as it stays composed. */
@Composable
private fun WaitingForShopDataDialog() {
    // The flag lives in remember, so it resets to false if the dialog leaves composition and comes
    // back, for example when the status moves off Waiting and later returns to it.
    var dismissed by remember { mutableStateOf(false) }
    if (dismissed) return

    // The outside dismiss and the Got it button both set the same local flag. Nothing is reported
    // to the caller, so the Waiting status itself is unchanged by closing this notice.
    CrossPlatformDialog(
        onDismissRequest = { dismissed = true },
        title = { Text(tr("Paired - waiting for another computer", "تم الاقتران - بانتظار جهاز آخر", "পেয়ার হয়েছে - অন্য কম্পিউটারের জন্য অপেক্ষা")) },
        content = {
            Text(
                tr("This computer is paired to your shop, but your other computers are still sending their data. This computer stays locked until shop data is ready. Please open the other paired computer or restart it later.",
                    "هذا الجهاز مقترن بمتجرك، لكن أجهزتك الأخرى لا تزال ترسل بياناتها. يبقى هذا الجهاز مقفلاً حتى تصبح بيانات المتجر جاهزة. يرجى فتح الجهاز المقترن بالشبكة أو إعادة تشغيله لاحقاً.",
                    "এই কম্পিউটার আপনার দোকানের সঙ্গে জুড়েছে, কিন্তু আপনার অন্য কম্পিউটারগুলো এখনো শপ ডাটা পাঠাচ্ছে। শপ ডাটা প্রস্তুত না হওয়া পর্যন্ত এই কম্পিউটার লক থাকবে। অন্য পেয়ার করা কম্পিউটার খুলুন অথবা সেটি পরে রিস্টার্ট করুন।"),
                style = MaterialTheme.typography.bodyMedium
            )
        },
        confirmButton = {
            Button(onClick = { dismissed = true }, shape = RoundedCornerShape(10.dp)) {
                Text(tr("Got it", "حسناً", "বুঝেছি"))
            }
        }
    )
}

/**
 * Asks an admin which data set the shop keeps, showing per-kind counts for this computer and the
 * server, and requires a confirming second dialog before the matching callback is invoked.
 */
@Composable
private fun ShopDataChoiceDialog(
    status: ShopSync.Status.NeedsChoice,
    onUseServerData: () -> Unit,
    onUseThisComputer: () -> Unit
) {
    // Cleared by "Decide later" or a confirmed choice; hides the dialog while it stays composed.
    var deciding by remember { mutableStateOf(true) }
    // A second step before either choice acts: 0 = none pending, 1 = use server data, 2 = use this computer's data.
    var confirmChoice by remember { mutableStateOf(0) }

    // Returning before either dialog is built hides both the choice table and any pending
    // confirmation once a decision has been made or postponed.
    if (!deciding) return

    // The key sets are unioned, so a kind present in both maps appears once, and kinds whose
    // combined count is zero are dropped. For example, here {products: 5} and server {products: 0,
    // customers: 0} leave only products. Kinds missing from the fixed order list get index 99 and
    // sort after every listed kind; sortedBy is stable, so they keep their union order among
    // themselves.
    val kinds = (status.here.keys + status.server.keys)
        .filter { (status.here[it] ?: 0) + (status.server[it] ?: 0) > 0 }
        .sortedBy {
            listOf("products", "customers", "transactions", "purchases", "service_jobs", "used_buys", "quotations")
                .indexOf(it).let { i -> if (i >= 0) i else 99 }
        }

    // While a choice is pending, the confirm dialog replaces the choice dialog rather than
    // stacking on it. Cancel or an outside dismiss resets the value to 0, which brings the table
    // back. Confirming runs the chosen callback first, then clears both flags so nothing stays on
    // screen.
    if (confirmChoice != 0) {
        CrossPlatformDialog(
            onDismissRequest = { confirmChoice = 0 },
            title = { Text(tr("Are you sure?", "هل أنت متأكد؟", "আপনি কি নিশ্চিত?")) },
            content = {
                Text(
                    if (confirmChoice == 1) tr("This computer's own data is put aside (a backup copy is kept in the GPOS folder) and the shop's data comes from the server.", "ستُحفظ بيانات هذا الجهاز كنسخة احتياطية وتأتي بيانات المتجر من الخادم.", "এই কম্পিউটারের নিজের তথ্য সরিয়ে রাখা হবে (GPOS ফোল্ডারে ব্যাকআপ থাকবে) আর দোকানের তথ্য সার্ভার থেকে আসবে।")
                    else tr("This computer's data becomes the shop's data. Your other computers will replace their data with it (they keep a backup copy).", "ستصبح بيانات هذا الجهاز بيانات المتجر. ستستبدل أجهزتك الأخرى بياناتها بها (مع نسخة احتياطية).", "এই কম্পিউটারের তথ্যই দোকানের তথ্য হবে। আপনার অন্য কম্পিউটারগুলো তাদের তথ্য এটা দিয়ে বদলে নেবে (ব্যাকআপ থাকবে)।")
                )
            },
            confirmButton = {
                Button(onClick = {
                    if (confirmChoice == 1) onUseServerData() else onUseThisComputer()
                    confirmChoice = 0
                    deciding = false
                }, shape = RoundedCornerShape(10.dp)) { Text(tr("Yes, do this", "نعم، أكمل", "হ্যাঁ, এটাই করো")) }
            },
            dismissButton = {
                OutlinedButton(onClick = { confirmChoice = 0 }, shape = RoundedCornerShape(10.dp)) { Text(tr("Cancel", "إلغاء", "বাতিল")) }
            }
        )
        // Returning here keeps the choice dialog from being composed at the same time as the
        // confirmation.
        return
    }

    CrossPlatformDialog(
        onDismissRequest = { deciding = false }, // dismissing counts as "Decide later"
        title = { Text(tr("Shop data is different on this computer and the server", "بيانات المتجر مختلفة بين هذا الجهاز والخادم", "এই কম্পিউটার আর সার্ভারের শপ তথ্য আলাদা")) },
        content = {
            Column(Modifier.widthIn(min = 420.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(
                    tr("Your shop already has data on the server (from your other computer), and this computer has its own data too. Which data should this shop use? After this, both computers always show the same items, sales, expenses, services and everything else.", "لمتجرك بيانات على الخادم (من جهازك الآخر)، ولهذا الجهاز بياناته أيضاً. أي بيانات يستخدم المتجر؟ بعد ذلك يعرض الجهازان نفس المنتجات والمبيعات والمصروفات والصيانة وكل شيء.", "আপনার দোকানের তথ্য সার্ভারে আছে (অন্য কম্পিউটার থেকে), আর এই কম্পিউটারেও নিজের তথ্য আছে। দোকান কোন তথ্য ব্যবহার করবে? এরপর দুই কম্পিউটারেই একই আইটেম, বিক্রি, খরচ, সার্ভিস — সবকিছু দেখাবে।")
                )
                // The header and every data row share the weights 1.4, 1 and 1, so the columns
                // line up. The label column takes 1.4 / 3.4, about 41% of the width, and each
                // count column about 29%.
                Row(Modifier.fillMaxWidth()) {
                    Text("", modifier = Modifier.weight(1.4f)) // label column, no heading of its own
                    Text(tr("This computer", "هذا الجهاز", "এই কম্পিউটার"), modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text(tr("Server (shop)", "الخادم (المتجر)", "সার্ভার (দোকান)"), modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                }
                HorizontalDivider()
                // Only kinds that passed the filter are listed, in the order built above.
                for (k in kinds) {
                    // A kind that kindLabel does not know is skipped here, so it gets no row even
                    // though its counts passed the filter.
                    val label = kindLabel(k) ?: continue
                    Row(Modifier.fillMaxWidth()) {
                        Text(label, modifier = Modifier.weight(1.4f))
                        // A kind present in only one map shows 0 for the other side.
                        Text("${status.here[k] ?: 0}", modifier = Modifier.weight(1f))
                        Text("${status.server[k] ?: 0}", modifier = Modifier.weight(1f))
                    }
                }
            }
        },
        confirmButton = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.End) {
                // Neither button acts directly: each only stages a choice (1 for server data, 2
                // for this computer's data), and the callbacks run from the confirm dialog above.
                Button(onClick = { confirmChoice = 1 }, shape = RoundedCornerShape(10.dp)) {
                    Text(tr("Use server data for this shop", "استخدم بيانات الخادم لهذا المتجر", "এই দোকানে সার্ভারের তথ্য ব্যবহার করো"))
                }
                OutlinedButton(onClick = { confirmChoice = 2 }, shape = RoundedCornerShape(10.dp)) {
                    Text(tr("Make this computer's data shop data", "اجعل بيانات هذا الجهاز بيانات المتجر", "এই কম্পিউটারের তথ্যই দোকানের করো"))
                }
            }
        },
        dismissButton = {
            TextButton(onClick = { deciding = false }) { Text(tr("Decide later", "الاختيار لاحقاً", "পরে সিদ্ধান্ত")) }
        },
        dismissable = true
    )
}
