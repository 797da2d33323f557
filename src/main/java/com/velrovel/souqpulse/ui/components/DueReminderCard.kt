package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.domain.model.Customer
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel

import java.io.File

// Builds the due reminder card file for the given customer.
internal fun dueReminderCard(viewModel: PosViewModel, c: Customer): File =
    viewModel.dueReminderCard(c.id)
