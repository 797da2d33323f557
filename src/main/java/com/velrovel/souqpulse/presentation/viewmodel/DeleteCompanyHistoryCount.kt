package com.velrovel.souqpulse.presentation.viewmodel

import com.velrovel.souqpulse.utils.PurchaseStore

/** Deletes a company's stored history and returns the number reported by the store. */
fun deleteCompanyHistoryCount(company: String): Int = PurchaseStore.deleteCompanyHistory(company)
