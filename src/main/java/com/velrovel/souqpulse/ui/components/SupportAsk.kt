/*
 * Sends the support question q with l to supportAsk and returns its SupportReply unchanged.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.WebSyncManager

private suspend fun PosViewModel.supportAsk(q: String, l: String): WebSyncManager.SupportReply =
    supportAsk(q, l)
