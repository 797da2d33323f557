package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.EscPosHardwarePrinter

// Any failure is reported as (false, message).
internal fun PosViewModel.openCashDrawerNow(settings: PosSettings): Pair<Boolean, String> =
        runCatching { EscPosHardwarePrinter.openCashDrawer(settings) }
            .getOrElse { false to (it.message ?: "") }
