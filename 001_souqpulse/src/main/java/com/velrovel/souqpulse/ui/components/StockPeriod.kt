package com.velrovel.souqpulse.ui.components

// ── Stock period selector ─────────────────────────────────────────────────────
private enum class StockPeriod { THIS_MONTH, LAST_MONTH, PICK_MONTH, DATES, ALL }
