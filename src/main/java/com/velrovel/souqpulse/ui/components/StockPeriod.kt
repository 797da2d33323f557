package com.velrovel.souqpulse.ui.components

// ── Stock period selector ─────────────────────────────────────────────────────
internal enum class StockPeriod { THIS_MONTH, LAST_MONTH, PICK_MONTH, DATES, ALL }
