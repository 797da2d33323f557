package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.Attendance

/** Connectivity test against an attendance device. */
internal fun attendanceTest(d: Attendance.Device): Result<String> = Attendance.test(d)
