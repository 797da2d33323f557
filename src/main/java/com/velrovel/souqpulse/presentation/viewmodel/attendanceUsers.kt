package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.Attendance

/** Fetches the users enrolled on an attendance device. */
internal fun attendanceUsers(d: Attendance.Device): Result<List<Attendance.Person>> = Attendance.fetchUsers(d)
