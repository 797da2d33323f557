package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.EscPosHardwarePrinter

/** Pulse the till's cash drawer over the printer. */
internal suspend fun kickCashDrawer(s: PosSettings): Pair<Boolean, String> =
  EscPosHardwarePrinter.openCashDrawer(s)
