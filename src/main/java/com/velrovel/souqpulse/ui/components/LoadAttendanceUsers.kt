/*
 * Passes the device to PosViewModel.attendanceUsers and returns its Result, success or failure,
 * unchanged.
 */
package com.velrovel.souqpulse.ui.components

import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.utils.Attendance

internal suspend fun loadAttendanceUsers(
  d: Attendance.Device,
  viewModel: PosViewModel
): Result<List<Attendance.Person>> = viewModel.attendanceUsers(d)
