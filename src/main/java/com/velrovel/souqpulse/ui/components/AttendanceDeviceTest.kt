package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.Attendance

// Tests the connection to one registered attendance device.
internal suspend fun attendanceDeviceTest(viewModel: PosViewModel, d: Attendance.Device): Result<String> =
    viewModel.attendanceTest(d)
