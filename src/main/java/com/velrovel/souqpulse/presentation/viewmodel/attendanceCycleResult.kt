package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.Attendance
import com.velrovel.souqpulse.utils.AuthManager
import java.time.LocalTime

/** Runs one attendance punch cycle and warns when someone leaves before their shift ends. */
internal fun attendanceCycleResult(posSettings: PosSettings, viewModel: PosViewModel): Attendance.CycleResult = Attendance.cycle(posSettings, viewModel.storeUid(), viewModel.panelUrl(posSettings), posSettings.cPanelSecretKey, AuthManager.deviceToken(), "1.9.91", { n: String, out: LocalTime, end: LocalTime ->
                                viewModel.notify(
                                    "⏰ " + viewModel.t(
                                        "$n left early at $out (shift ends $end)",
                                        "$n غادر مبكراً الساعة $out (ينتهي الدوام $end)",
                                        "$n আগে চলে গেছে $out টায় (ডিউটি শেষ $end)",
                                    ),
                                )
                            }, viewModel.cloudSyncOn(posSettings))
