package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.EscPosHardwarePrinter

/** Hardware drawer-kick through the receipt printer; failures come back as a failed Result. */
internal suspend fun supplierCashOut(settings: PosSettings): Result<Pair<Boolean, String>> =
    runCatching { EscPosHardwarePrinter.openCashDrawer(settings) }
