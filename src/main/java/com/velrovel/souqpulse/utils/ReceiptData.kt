/*
 * Carries everything needed to render one receipt: store branding, station and cashier, the sale's
 * lines and totals, loyalty, cash tender, due balance, and return or exchange details, plus the
 * print layout. Most fields default to sample store values or to zero, null or empty. Only the
 * date, items, subtotal, VAT, total and payment method must always be supplied. The companion
 * builds a header-only receipt from PosSettings, and the data class's copy can then fill in the
 * transaction fields.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.domain.model.CartItem
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings

/**
 * Money fields are plain Doubles, so any rounding has to be done by whoever builds or prints this.
 * A returnOfId and exchangeFor of 0 mark an ordinary sale. A positive value links to another
 * sale's ID. For a return, returnedQty maps each productId to the units taken back, and an
 * exchange splits its goods into exchangeReturned (credit) and exchangeNew (charged), each with
 * its own total.
 */
data class ReceiptData(
    // ─── Store header ───
    val storeName: String = "SAMPLE STORE",
    val storeNameAr: String = "متجر العينة",
    val storeBranch: String = "Seeb Branch, Sultanate of Oman",
    val vatin: String = "OM12345678",
    val crNumber: String = "CR1092837",
    val phoneNumber: String = "+968 5555 0100",
    // Merchant logo image path.
    val logoPath: String = "",
    val headerNote: String = "TAX INVOICE / فاتورة ضريبية",
    val footerNoteEn: String = "Thank you for shopping with us!",
    val footerNoteAr: String = "شكراً لتسوقكم معنا!",
    val showQrCode: Boolean = true,
    val showBarcode: Boolean = true,
    val enableVat: Boolean = true,
    // ─── Station / cashier ───
    val stationId: String = "Station 03",
    val cashierName: String = "CASHIER A.",
    // ─── Transaction data ───
    val dateTime: String,
    val items: List<CartItem>,
    val subtotal: Double,
    val vatAmount: Double,
    val totalAmount: Double,
    val paymentMethod: String,
    // ─── Loyalty / customer ───
    val customerName: String? = null,
    val customerPhone: String? = null,
    val pointsRedeemed: Int = 0,
    val discountAmount: Double = 0.0,
    val pointsEarned: Int = 0,
    // ─── Transaction ID ───
    val transactionId: Long = 0L,
    // ─── Formatting / language ───
    val currencySymbol: String = "OMR",
    val vatRatePercent: Double = 5.0,
    val language: AppLanguage = AppLanguage.ENGLISH,
    // ─── Cash payment details ───
    val tenderedAmount: Double = 0.0,
    val changeDue: Double = 0.0,
    // ─── Due / part-payment ───
    // Outstanding balance left unpaid on this sale.
    val dueBalance: Double = 0.0,
    /* Payments made against this receipt. */
    val duePaid: List<Pair<String, Double>> = emptyList(),
    // ─── Returns ───
    // >0 ⇒ this document is a return of the sale with this ID. 0 ⇒ normal sale receipt.
    val returnOfId: Long = 0L,
    // ─── Exchanges ───
    // >0 ⇒ this sale is the replacement leg of an exchange for the sale with this ID.
    val exchangeFor: Long = 0L,
    // Items brought back IN the exchange (credit/deductions).
    val exchangeReturned: List<CartItem> = emptyList(),
    val exchangeReturnedTotal: Double = 0.0,
    // Items given OUT in the exchange (charged/replacements).
    val exchangeNew: List<CartItem> = emptyList(),
    val exchangeNewTotal: Double = 0.0,
    // IDs of the sale rows for the new items.
    val exchangeNewIds: List<Long> = emptyList(),
    /* productId → units returned. Empty otherwise. */
    val returnedQty: Map<Long, Int> = emptyMap(),
    // ─── Thermal / A4 layout (from settings) ───
    val layout: ReceiptLayout = ReceiptLayout()
) {
    // storeName comes from AppStrings.storeName, chosen by the settings language from the English
    // and Arabic names, while storeNameAr always keeps the raw Arabic name. dateTime is stamped
    // when fromSettings runs, not when the receipt is printed, so a receipt built early carries
    // the earlier time. Customer, loyalty, cash, due, return and exchange fields are not passed,
    // so they stay at their zero, null or empty defaults.
    companion object {
        /**
         * Build the (item-less) branding/header portion of a receipt directly
         * from Settings. Transaction-specific fields (items, totals, payment, etc.)
         * are left empty or at their defaults.
         */
        fun fromSettings(settings: PosSettings): ReceiptData = ReceiptData(
            storeName = AppStrings.storeName(settings.language, settings.storeNameEn, settings.storeNameAr),
            storeNameAr = settings.storeNameAr,
            storeBranch = settings.branchLocation,
            vatin = settings.storeVatin,
            crNumber = settings.storeCrNumber,
            phoneNumber = settings.storePhoneNumber,
            logoPath = settings.storeLogoPath,
            headerNote = settings.invoiceHeaderNote,
            footerNoteEn = settings.invoiceFooterNoteEn,
            footerNoteAr = settings.invoiceFooterNoteAr,
            showQrCode = settings.showQrCodeOnReceipt,
            showBarcode = settings.showBarcodeOnReceipt,
            enableVat = settings.enableVat,
            stationId = settings.stationId,
            cashierName = settings.cashierName,
            dateTime = CurrencyUtils.nowTimestamp(),
            items = emptyList(),
            subtotal = 0.0,
            vatAmount = 0.0,
            totalAmount = 0.0,
            paymentMethod = "",
            transactionId = 0L,
            currencySymbol = settings.currencySymbol,
            vatRatePercent = settings.vatRatePercent,
            language = settings.language,
            layout = settings.receiptLayout()
        )
    }
}
