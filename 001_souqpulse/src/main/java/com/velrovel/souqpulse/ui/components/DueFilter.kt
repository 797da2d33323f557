package com.velrovel.souqpulse.ui.components

// Due-date filter choices.
private enum class DueFilter { ALL, LATE, TODAY, UPCOMING, NO_DATE }
