package com.velrovel.souqpulse.ui.components

// Due-date filter choices.
internal enum class DueFilter { ALL, LATE, TODAY, UPCOMING, NO_DATE }
