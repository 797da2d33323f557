/*
 * Sends a customer's due reminder over WhatsApp and reports the outcome in a snackbar in the
 * chosen language. A missing phone stops early with a notice. Otherwise the statement PDF is built
 * and then handed to sendStatementPdf, both on Dispatchers.IO.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.tr
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendStatementOnWhatsApp(
  phone: String?,
  snackbarHostState: SnackbarHostState,
  lang: AppLanguage,
  c: Customer,
  viewModel: PosViewModel
) {
  // A null phone means nothing is built or sent.
  if (phone == null) {
    snackbarHostState.showSnackbar(
      tr(
        lang,
        "${c.name}: no valid WhatsApp number",
        "${c.name}: لا يوجد رقم واتساب صالح",
        "${c.name}: সঠিক WhatsApp নম্বর নেই"
      ),
      withDismissAction = true
    )
    return
  }
  // A null result here still goes on to send, taking the text-only chat path.
  val pdf = withContext(Dispatchers.IO) { buildStatementPdf(viewModel, c) }
  val res = withContext(Dispatchers.IO) { sendStatementPdf(pdf, phone, viewModel, c) }
  // On failure the text ends with res.via. On success it tells the user to press Enter in WhatsApp
  // to send.
  snackbarHostState.showSnackbar(
    if (!res.opened) tr(
      lang,
      "Could not open WhatsApp",
      "تعذّر فتح واتساب",
      "WhatsApp খোলা যায়নি"
    ) + ": ${res.via}"
    else tr(
      lang,
      "WhatsApp ${c.name}: attaching the statement PDF — press Enter to send",
      "واتساب ${c.name}: يتم إرفاق كشف الحساب — اضغط Enter",
      "WhatsApp ${c.name}: হিসাবের PDF যোগ হচ্ছে — Enter চাপুন"
    ),
    withDismissAction = true,
    duration = SnackbarDuration.Long
  )
}
