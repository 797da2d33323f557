/*
 * Persists the point-of-sale settings object as a flat key=value Java properties file, by default
 * settings.properties in a .souqpulse folder under the user's home directory. load starts from a
 * caller-supplied defaults object and replaces a field only when its key is present and its text
 * parses, clamping several numbers into fixed ranges. save turns every field back into text and
 * writes it through a temporary file that is then renamed over the real one. The two methods share
 * only the file path, so every field needs the same key in both, and the text save writes for each
 * type must be text that load's parsing accepts.
 */
package com.velrovel.souqpulse.utils

import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Properties

/**
 * Plain key=value Java Properties store for [PosSettings].
 */
class SettingsStore(
    private val settingsFile: File = File(File(System.getProperty("user.home"), ".souqpulse"), "settings.properties")
) {

    /** True once a non-empty settings file has been written. */
    fun exists(): Boolean = settingsFile.exists() && settingsFile.length() > 0

    /**
     * Builds the settings by layering the file over defaults: each field takes the stored value if
     * its key exists and converts cleanly, otherwise the matching field of defaults. Enum,
     * integer, long and double fields each use a null-returning parser, so a bad value costs only
     * that one field. For example, language=FRENCH, if AppLanguage has no such constant, makes
     * valueOf throw; runCatching turns that into null, and defaults.language is used. Because the
     * result is built with copy, every field is always filled, either from the file or from
     * defaults.
     */
    fun load(defaults: PosSettings): PosSettings {
        // A missing file and a zero-length file are treated alike: defaults come back unchanged
        // without the file being opened.
        if (!exists()) return defaults
        // Opening, reading and converting all sit in one try, so an exception at any step abandons
        // the whole result rather than returning a partly filled one.
        return try {
            // A fresh Properties object for each call, so nothing from an earlier load carries
            // into this one.
            val props = Properties()
            FileInputStream(settingsFile).use { props.load(it) }
            // copy keeps any field not named here at its defaults value. Some integers are clamped
            // after the fallback is chosen, so even an out-of-range default is pulled in:
            // dueRemindRepeatDays=90 becomes 60, screenZoom=200 becomes 150 and 40 becomes 60,
            // scaleCodeDigits=3 becomes 4, scaleDecimals=5 becomes 3, and dayOpenMinutes=1500
            // becomes 1439, which is 23*60+59, the last minute of a day. Only the two day-minute
            // keys are trimmed; Properties.load keeps trailing spaces in a value, so a printerBaud
            // of 9600 followed by a space fails toIntOrNull and falls back to
            // defaults.printerBaud.
            defaults.copy(
                language = props.getProperty("language")
                    ?.let { runCatching { AppLanguage.valueOf(it) }.getOrNull() }
                    ?: defaults.language,
                printerInterface = loadString(props, "printerInterface", defaults.printerInterface),
                networkIpPort = loadString(props, "networkIpPort", defaults.networkIpPort),
                printerComPort = loadString(props, "printerComPort", defaults.printerComPort),
                printerBaud = props.getProperty("printerBaud")?.toIntOrNull() ?: defaults.printerBaud,
                selectedPrinterName = loadString(props, "selectedPrinterName", defaults.selectedPrinterName),
                paperSize = loadString(props, "paperSize", defaults.paperSize),
                autoPrintReceipt = loadBoolean(props, "autoPrintReceipt", defaults.autoPrintReceipt),
                labelPrinterName = loadString(props, "labelPrinterName", defaults.labelPrinterName),
                whatsappEnabled = loadBoolean(props, "whatsappEnabled", defaults.whatsappEnabled),
                whatsappCountryCode = loadString(props, "whatsappCountryCode", defaults.whatsappCountryCode),
                dueAutoRemind = loadBoolean(props, "dueAutoRemind", defaults.dueAutoRemind),
                dueRemindRepeatDays = (props.getProperty("dueRemindRepeatDays")?.toIntOrNull() ?: defaults.dueRemindRepeatDays).coerceIn(0, 60),
                duePayNumber = loadString(props, "duePayNumber", defaults.duePayNumber),
                duePayName = loadString(props, "duePayName", defaults.duePayName),
                duePayBank = loadString(props, "duePayBank", defaults.duePayBank),
                duePayDetails = loadString(props, "duePayDetails", defaults.duePayDetails),
                duePayQrPath = loadString(props, "duePayQrPath", defaults.duePayQrPath),
                poleDisplayEnabled = loadBoolean(props, "poleDisplayEnabled", defaults.poleDisplayEnabled),
                poleDisplayPort = loadString(props, "poleDisplayPort", defaults.poleDisplayPort),
                poleDisplayBaud = props.getProperty("poleDisplayBaud")?.toIntOrNull() ?: defaults.poleDisplayBaud,
                poleDisplayType = loadString(props, "poleDisplayType", defaults.poleDisplayType),
                poleDisplayWelcome = loadString(props, "poleDisplayWelcome", defaults.poleDisplayWelcome),
                labelSize = loadString(props, "labelSize", defaults.labelSize),
                labelShowPrice = loadBoolean(props, "labelShowPrice", defaults.labelShowPrice),
                labelShowStoreName = loadBoolean(props, "labelShowStoreName", defaults.labelShowStoreName),
                autoLabelUsedBuy = loadBoolean(props, "autoLabelUsedBuy", defaults.autoLabelUsedBuy),
                autoLabelOnSave = loadBoolean(props, "autoLabelOnSave", defaults.autoLabelOnSave),
                autoLabelService = loadBoolean(props, "autoLabelService", defaults.autoLabelService),
                autoLabelPurchase = loadBoolean(props, "autoLabelPurchase", defaults.autoLabelPurchase),
                expenseTypes = loadString(props, "expenseTypes", defaults.expenseTypes),
                blockOutOfStock = loadBoolean(props, "blockOutOfStock", defaults.blockOutOfStock),
                blockExpiredSales = loadBoolean(props, "blockExpiredSales", defaults.blockExpiredSales),
                splitPayment = loadBoolean(props, "splitPayment", defaults.splitPayment),
                receiptStampPath = loadString(props, "receiptStampPath", defaults.receiptStampPath),
                receiptStampSize = loadString(props, "receiptStampSize", "").toIntOrNull() ?: defaults.receiptStampSize,
                receiptStampCaption = loadString(props, "receiptStampCaption", defaults.receiptStampCaption),
                computerBranchId = props.getProperty("computerBranchId")?.toLongOrNull() ?: defaults.computerBranchId,
                stationId = loadString(props, "stationId", defaults.stationId),
                storeNameEn = loadString(props, "storeNameEn", defaults.storeNameEn),
                storeNameAr = loadString(props, "storeNameAr", defaults.storeNameAr),
                branchLocation = loadString(props, "branchLocation", defaults.branchLocation),
                storeVatin = loadString(props, "storeVatin", defaults.storeVatin),
                storeCrNumber = loadString(props, "storeCrNumber", defaults.storeCrNumber),
                storePhoneNumber = loadString(props, "storePhoneNumber", defaults.storePhoneNumber),
                storeLogoPath = loadString(props, "storeLogoPath", defaults.storeLogoPath),
                vatRatePercent = loadDouble(props, "vatRatePercent", defaults.vatRatePercent).coerceIn(0.0, 100.0),
                currencySymbol = loadString(props, "currencySymbol", defaults.currencySymbol),
                fawtaraOn = loadBoolean(props, "fawtaraOn", defaults.fawtaraOn),
                fawtaraApiUrl = loadString(props, "fawtaraApiUrl", defaults.fawtaraApiUrl),
                fawtaraToken = loadString(props, "fawtaraToken", defaults.fawtaraToken),
                fawtaraCustomizationId = loadString(props, "fawtaraCustomizationId", defaults.fawtaraCustomizationId),
                fawtaraProfileId = loadString(props, "fawtaraProfileId", defaults.fawtaraProfileId),
                invoiceHeaderNote = loadString(props, "invoiceHeaderNote", defaults.invoiceHeaderNote),
                invoiceFooterNoteEn = loadString(props, "invoiceFooterNoteEn", defaults.invoiceFooterNoteEn),
                invoiceFooterNoteAr = loadString(props, "invoiceFooterNoteAr", defaults.invoiceFooterNoteAr),
                showQrCodeOnReceipt = loadBoolean(props, "showQrCodeOnReceipt", defaults.showQrCodeOnReceipt),
                showBarcodeOnReceipt = loadBoolean(props, "showBarcodeOnReceipt", defaults.showBarcodeOnReceipt),
                enableVat = loadBoolean(props, "enableVat", defaults.enableVat),
                cPanelServerUrl = loadString(props, "cPanelServerUrl", defaults.cPanelServerUrl),
                cPanelSecretKey = loadString(props, "cPanelSecretKey", defaults.cPanelSecretKey),
                enableWebSync = loadBoolean(props, "enableWebSync", defaults.enableWebSync),
                lanMode = loadString(props, "lanMode", defaults.lanMode),
                lanHubAddress = loadString(props, "lanHubAddress", defaults.lanHubAddress),
                lanKey = loadString(props, "lanKey", defaults.lanKey),
                printVia = loadString(props, "printVia", defaults.printVia),
                fieldArabicName = loadBoolean(props, "fieldArabicName", defaults.fieldArabicName),
                fieldPhoto = loadBoolean(props, "fieldPhoto", defaults.fieldPhoto),
                fieldDates = loadBoolean(props, "fieldDates", defaults.fieldDates),
                fieldCostPrice = loadBoolean(props, "fieldCostPrice", defaults.fieldCostPrice),
                fieldCategory = loadBoolean(props, "fieldCategory", defaults.fieldCategory),
                fieldSerial = loadBoolean(props, "fieldSerial", defaults.fieldSerial),
                featureCategoryButtons = loadBoolean(props, "featureCategoryButtons", defaults.featureCategoryButtons),
                featureService = loadBoolean(props, "featureService", defaults.featureService),
                featureUsedBuy = loadBoolean(props, "featureUsedBuy", defaults.featureUsedBuy),
                featureQuickSale = loadBoolean(props, "featureQuickSale", defaults.featureQuickSale),
                featureRentShop = loadBoolean(props, "featureRentShop", defaults.featureRentShop),
                rentShopOnly = loadBoolean(props, "rentShopOnly", defaults.rentShopOnly),
                rentInvoiceDesign = props.getProperty("rentInvoiceDesign")?.toIntOrNull() ?: defaults.rentInvoiceDesign,
                rentInvoicePaper = loadString(props, "rentInvoicePaper", defaults.rentInvoicePaper),
                rentAutoPrint = loadBoolean(props, "rentAutoPrint", defaults.rentAutoPrint),
                rentAutoWhatsApp = loadBoolean(props, "rentAutoWhatsApp", defaults.rentAutoWhatsApp),
                rentTerms = loadString(props, "rentTerms", defaults.rentTerms),
                featureShopNetwork = loadBoolean(props, "featureShopNetwork", defaults.featureShopNetwork),
                featureOffers = loadBoolean(props, "featureOffers", defaults.featureOffers),
                keyboardShortcuts = loadBoolean(props, "keyboardShortcuts", defaults.keyboardShortcuts),
                topClock = loadBoolean(props, "topClock", defaults.topClock),
                topStation = loadBoolean(props, "topStation", defaults.topStation),
                topDueChip = loadBoolean(props, "topDueChip", defaults.topDueChip),
                topLanguage = loadBoolean(props, "topLanguage", defaults.topLanguage),
                topTheme = loadBoolean(props, "topTheme", defaults.topTheme),
                shortcutBar = loadBoolean(props, "shortcutBar", defaults.shortcutBar),
                shortcutTabs = props.getProperty("shortcutTabs", defaults.shortcutTabs),
                serviceTypeChips = props.getProperty("serviceTypeChips", defaults.serviceTypeChips),
                serviceAccessoryChips = props.getProperty("serviceAccessoryChips", defaults.serviceAccessoryChips),
                featureDueBook = loadBoolean(props, "featureDueBook", defaults.featureDueBook),
                dayCloseOn = loadBoolean(props, "dayCloseOn", defaults.dayCloseOn),
                dayOpenMinutes = (props.getProperty("dayOpenMinutes")?.trim()?.toIntOrNull() ?: defaults.dayOpenMinutes).coerceIn(0, 23 * 60 + 59),
                dayCloseMinutes = (props.getProperty("dayCloseMinutes")?.trim()?.toIntOrNull() ?: defaults.dayCloseMinutes).coerceIn(0, 23 * 60 + 59),
                payCustomer = loadBoolean(props, "payCustomer", defaults.payCustomer),
                payWhatsapp = loadBoolean(props, "payWhatsapp", defaults.payWhatsapp),
                payNoBill = loadBoolean(props, "payNoBill", defaults.payNoBill),
                payCashBox = loadBoolean(props, "payCashBox", defaults.payCashBox),
                payReturn = loadBoolean(props, "payReturn", defaults.payReturn),
                payExpense = loadBoolean(props, "payExpense", defaults.payExpense),
                payDiscount = loadBoolean(props, "payDiscount", defaults.payDiscount),
                payTaxInvoice = loadBoolean(props, "payTaxInvoice", defaults.payTaxInvoice),
                payWallet = loadBoolean(props, "payWallet", defaults.payWallet),
                featureQuotation = loadBoolean(props, "featureQuotation", defaults.featureQuotation),
                featurePurchases = loadBoolean(props, "featurePurchases", defaults.featurePurchases),
                featureLabels = loadBoolean(props, "featureLabels", defaults.featureLabels),
                featureCustomerScreen = loadBoolean(props, "featureCustomerScreen", defaults.featureCustomerScreen),
                featureNetPrinter = loadBoolean(props, "featureNetPrinter", defaults.featureNetPrinter),
                featureBtPrinter = loadBoolean(props, "featureBtPrinter", defaults.featureBtPrinter),
                featureComPrinter = loadBoolean(props, "featureComPrinter", defaults.featureComPrinter),
                featureScale = loadBoolean(props, "featureScale", defaults.featureScale),
                scaleModel = loadString(props, "scaleModel", defaults.scaleModel),
                scalePrefixes = loadString(props, "scalePrefixes", defaults.scalePrefixes),
                scaleCodeDigits = (props.getProperty("scaleCodeDigits")?.toIntOrNull() ?: defaults.scaleCodeDigits).coerceIn(4, 6),
                scaleValueKind = loadString(props, "scaleValueKind", defaults.scaleValueKind),
                scaleDecimals = (props.getProperty("scaleDecimals")?.toIntOrNull() ?: defaults.scaleDecimals).coerceIn(0, 3),
                themeMode = loadString(props, "themeMode", defaults.themeMode),
                themeAccent = loadString(props, "themeAccent", defaults.themeAccent),
                salesLayout = loadString(props, "salesLayout", defaults.salesLayout),
                screenZoom = (props.getProperty("screenZoom")?.toIntOrNull() ?: defaults.screenZoom).coerceIn(60, 150),
                onScreenKeyboard = loadString(props, "onScreenKeyboard", defaults.onScreenKeyboard),
                timeZoneMode = loadString(props, "timeZoneMode", defaults.timeZoneMode),
                detectedTimeZone = loadString(props, "detectedTimeZone", defaults.detectedTimeZone),
                detectedPlace = loadString(props, "detectedPlace", defaults.detectedPlace),
                autoStart = loadBoolean(props, "autoStart", defaults.autoStart),
                autoUpdates = loadBoolean(props, "autoUpdates", defaults.autoUpdates),
                orderPhotoOn = loadBoolean(props, "orderPhotoOn", defaults.orderPhotoOn),
                orderPhotoEmails = loadString(props, "orderPhotoEmails", defaults.orderPhotoEmails),
                orderPhotoTgToken = loadString(props, "orderPhotoTgToken", defaults.orderPhotoTgToken),
                orderPhotoTgChat = loadString(props, "orderPhotoTgChat", defaults.orderPhotoTgChat),
                orderPhotoCameras = loadString(props, "orderPhotoCameras", defaults.orderPhotoCameras),
                attendanceOn = loadBoolean(props, "attendanceOn", defaults.attendanceOn),
                attendanceDevices = loadString(props, "attendanceDevices", defaults.attendanceDevices),
                attendanceStart = loadString(props, "attendanceStart", defaults.attendanceStart),
                attendanceEnd = loadString(props, "attendanceEnd", defaults.attendanceEnd),
                attendanceGrace = loadString(props, "attendanceGrace", defaults.attendanceGrace),
                attendanceNotify = loadBoolean(props, "attendanceNotify", defaults.attendanceNotify),
                attendanceShifts = loadString(props, "attendanceShifts", defaults.attendanceShifts),
                attendanceStaff = loadString(props, "attendanceStaff", defaults.attendanceStaff),
                letterheadPath = loadString(props, "letterheadPath", defaults.letterheadPath),
                letterheadTopMm = props.getProperty("letterheadTopMm")?.toIntOrNull() ?: defaults.letterheadTopMm,
                letterheadBottomMm = props.getProperty("letterheadBottomMm")?.toIntOrNull() ?: defaults.letterheadBottomMm,
                receiptPaper = loadString(props, "receiptPaper", defaults.receiptPaper),
                receiptFontSize = loadString(props, "receiptFontSize", defaults.receiptFontSize),
                receiptShowLogo = loadBoolean(props, "receiptShowLogo", defaults.receiptShowLogo),
                receiptShowStoreNameAr = loadBoolean(props, "receiptShowStoreNameAr", defaults.receiptShowStoreNameAr),
                receiptShowAddress = loadBoolean(props, "receiptShowAddress", defaults.receiptShowAddress),
                receiptShowPhone = loadBoolean(props, "receiptShowPhone", defaults.receiptShowPhone),
                receiptShowVatin = loadBoolean(props, "receiptShowVatin", defaults.receiptShowVatin),
                receiptShowCr = loadBoolean(props, "receiptShowCr", defaults.receiptShowCr),
                receiptShowCashier = loadBoolean(props, "receiptShowCashier", defaults.receiptShowCashier),
                receiptShowStation = loadBoolean(props, "receiptShowStation", defaults.receiptShowStation),
                receiptShowCustomer = loadBoolean(props, "receiptShowCustomer", defaults.receiptShowCustomer),
                receiptShowItemBarcode = loadBoolean(props, "receiptShowItemBarcode", defaults.receiptShowItemBarcode),
                receiptShowItemNotes = loadBoolean(props, "receiptShowItemNotes", defaults.receiptShowItemNotes),
                receiptShowPaymentDetails = loadBoolean(props, "receiptShowPaymentDetails", defaults.receiptShowPaymentDetails),
                receiptHeaderLines = loadString(props, "receiptHeaderLines", defaults.receiptHeaderLines),
                receiptFooterLines = loadString(props, "receiptFooterLines", defaults.receiptFooterLines),
                receiptTemplate = loadString(props, "receiptTemplate", defaults.receiptTemplate),
                adminLockOn = loadBoolean(props, "adminLockOn", defaults.adminLockOn),
                paper80On = loadBoolean(props, "paper80On", defaults.paper80On),
                paper58On = loadBoolean(props, "paper58On", defaults.paper58On),
                paperA4On = loadBoolean(props, "paperA4On", defaults.paperA4On),
                paperA5On = loadBoolean(props, "paperA5On", defaults.paperA5On),
                invoiceTemplate = loadString(props, "invoiceTemplate", defaults.invoiceTemplate),
                invoiceAccent = loadString(props, "invoiceAccent", defaults.invoiceAccent),
                invoiceBorder = loadString(props, "invoiceBorder", defaults.invoiceBorder),
                invoiceFont = loadString(props, "invoiceFont", defaults.invoiceFont),
                invoiceWatermark = loadBoolean(props, "invoiceWatermark", defaults.invoiceWatermark),
                invoiceShowTitle = loadBoolean(props, "invoiceShowTitle", defaults.invoiceShowTitle),
                invoiceFooterImage = loadString(props, "invoiceFooterImage", defaults.invoiceFooterImage),
                invoiceLabels = loadString(props, "invoiceLabels", defaults.invoiceLabels),
                invoiceBoxEn = loadString(props, "invoiceBoxEn", defaults.invoiceBoxEn),
                invoiceBoxAr = loadString(props, "invoiceBoxAr", defaults.invoiceBoxAr),
                invoiceFollowsTheme = loadBoolean(props, "invoiceFollowsTheme", defaults.invoiceFollowsTheme),
                logoBackdrop = loadBoolean(props, "logoBackdrop", defaults.logoBackdrop)
            )
        } catch (e: Exception) {
            // Any failure, from an unreadable file to a bad escape sequence, is reported only as a
            // stack trace on standard error and is not rethrown.
            e.printStackTrace()
            // The whole defaults object is returned, so when one step fails even the keys that
            // would have parsed are ignored; the caller gets the same result as when no file
            // exists.
            defaults
        }
    }

    /**
     * Writes every field as text and reports success as a Boolean instead of throwing. Nothing is
     * validated or clamped here; load applies the ranges when the file is read back, so saving
     * screenZoom=200 leaves 200 on disk but yields 150 after the next load. save does not merge
     * with the existing file: the new file holds exactly the keys set below.
     */
    fun save(settings: PosSettings): Boolean = try {
        // Because this object starts empty, keys in the old file that are not set here do not
        // survive a save. Adding a setting therefore needs a setProperty here and a matching parse
        // in load; otherwise the value reverts to its default on the next load.
        val props = Properties()
        // The enum is stored by its constant name, the exact form AppLanguage.valueOf in load
        // expects; if a constant is renamed, files holding the old name fall back to the default
        // language.
        props.setProperty("language", settings.language.name)
        // String fields are stored verbatim. Properties.setProperty throws NullPointerException
        // for a null value, which would end in the catch at the bottom and make save return false.
        props.setProperty("printerInterface", settings.printerInterface)
        props.setProperty("networkIpPort", settings.networkIpPort)
        props.setProperty("selectedPrinterName", settings.selectedPrinterName)
        props.setProperty("paperSize", settings.paperSize)
        // Boolean.toString yields lower-case true or false, the only spellings
        // toBooleanStrictOrNull accepts in loadBoolean. A hand edit to TRUE or yes therefore
        // reverts this flag to its default on the next load.
        props.setProperty("autoPrintReceipt", settings.autoPrintReceipt.toString())
        props.setProperty("labelPrinterName", settings.labelPrinterName)
        props.setProperty("whatsappEnabled", settings.whatsappEnabled.toString())
        props.setProperty("whatsappCountryCode", settings.whatsappCountryCode)
        props.setProperty("dueAutoRemind", settings.dueAutoRemind.toString())
        // Written as given, without the 0..60 clamp that load applies when it reads this key back.
        props.setProperty("dueRemindRepeatDays", settings.dueRemindRepeatDays.toString())
        props.setProperty("duePayNumber", settings.duePayNumber)
        props.setProperty("duePayName", settings.duePayName)
        props.setProperty("duePayBank", settings.duePayBank)
        props.setProperty("duePayDetails", settings.duePayDetails)
        props.setProperty("duePayQrPath", settings.duePayQrPath)
        props.setProperty("poleDisplayEnabled", settings.poleDisplayEnabled.toString())
        props.setProperty("poleDisplayPort", settings.poleDisplayPort)
        // Integers are written as plain decimal text, which toIntOrNull in load reads back
        // unchanged.
        props.setProperty("poleDisplayBaud", settings.poleDisplayBaud.toString())
        props.setProperty("poleDisplayType", settings.poleDisplayType)
        props.setProperty("poleDisplayWelcome", settings.poleDisplayWelcome)
        props.setProperty("labelSize", settings.labelSize)
        props.setProperty("labelShowPrice", settings.labelShowPrice.toString())
        props.setProperty("labelShowStoreName", settings.labelShowStoreName.toString())
        props.setProperty("autoLabelUsedBuy", settings.autoLabelUsedBuy.toString())
        props.setProperty("autoLabelOnSave", settings.autoLabelOnSave.toString())
        props.setProperty("autoLabelService", settings.autoLabelService.toString())
        props.setProperty("autoLabelPurchase", settings.autoLabelPurchase.toString())
        props.setProperty("expenseTypes", settings.expenseTypes)
        props.setProperty("blockOutOfStock", settings.blockOutOfStock.toString())
        props.setProperty("blockExpiredSales", settings.blockExpiredSales.toString())
        props.setProperty("splitPayment", settings.splitPayment.toString())
        props.setProperty("receiptStampPath", settings.receiptStampPath)
        // receiptStampSize is written as an integer. load reads it through loadString with an
        // empty default followed by toIntOrNull, so a missing key and a non-numeric one both end
        // at defaults.receiptStampSize.
        props.setProperty("receiptStampSize", settings.receiptStampSize.toString())
        props.setProperty("receiptStampCaption", settings.receiptStampCaption)
        props.setProperty("stationId", settings.stationId)
        props.setProperty("storeNameEn", settings.storeNameEn)
        props.setProperty("storeNameAr", settings.storeNameAr)
        props.setProperty("branchLocation", settings.branchLocation)
        props.setProperty("storeVatin", settings.storeVatin)
        props.setProperty("storeCrNumber", settings.storeCrNumber)
        props.setProperty("storePhoneNumber", settings.storePhoneNumber)
        props.setProperty("storeLogoPath", settings.storeLogoPath)
        props.setProperty("vatRatePercent", settings.vatRatePercent.toString())
        props.setProperty("currencySymbol", settings.currencySymbol)
        props.setProperty("fawtaraOn", settings.fawtaraOn.toString())
        props.setProperty("fawtaraApiUrl", settings.fawtaraApiUrl)
        props.setProperty("fawtaraToken", settings.fawtaraToken)
        props.setProperty("fawtaraCustomizationId", settings.fawtaraCustomizationId)
        props.setProperty("fawtaraProfileId", settings.fawtaraProfileId)
        props.setProperty("invoiceHeaderNote", settings.invoiceHeaderNote)
        props.setProperty("invoiceFooterNoteEn", settings.invoiceFooterNoteEn)
        props.setProperty("invoiceFooterNoteAr", settings.invoiceFooterNoteAr)
        props.setProperty("showQrCodeOnReceipt", settings.showQrCodeOnReceipt.toString())
        props.setProperty("showBarcodeOnReceipt", settings.showBarcodeOnReceipt.toString())
        props.setProperty("receiptPaper", settings.receiptPaper)
        props.setProperty("receiptFontSize", settings.receiptFontSize)
        props.setProperty("receiptShowLogo", settings.receiptShowLogo.toString())
        props.setProperty("receiptShowStoreNameAr", settings.receiptShowStoreNameAr.toString())
        props.setProperty("receiptShowAddress", settings.receiptShowAddress.toString())
        props.setProperty("receiptShowPhone", settings.receiptShowPhone.toString())
        props.setProperty("receiptShowVatin", settings.receiptShowVatin.toString())
        props.setProperty("receiptShowCr", settings.receiptShowCr.toString())
        props.setProperty("receiptShowCashier", settings.receiptShowCashier.toString())
        props.setProperty("receiptShowStation", settings.receiptShowStation.toString())
        props.setProperty("receiptShowCustomer", settings.receiptShowCustomer.toString())
        props.setProperty("receiptShowItemBarcode", settings.receiptShowItemBarcode.toString())
        props.setProperty("receiptShowItemNotes", settings.receiptShowItemNotes.toString())
        props.setProperty("receiptShowPaymentDetails", settings.receiptShowPaymentDetails.toString())
        props.setProperty("receiptHeaderLines", settings.receiptHeaderLines)
        props.setProperty("receiptFooterLines", settings.receiptFooterLines)
        props.setProperty("receiptTemplate", settings.receiptTemplate)
        props.setProperty("adminLockOn", settings.adminLockOn.toString())
        props.setProperty("paper80On", settings.paper80On.toString())
        props.setProperty("paper58On", settings.paper58On.toString())
        props.setProperty("paperA4On", settings.paperA4On.toString())
        props.setProperty("paperA5On", settings.paperA5On.toString())
        props.setProperty("invoiceTemplate", settings.invoiceTemplate)
        props.setProperty("invoiceAccent", settings.invoiceAccent)
        props.setProperty("invoiceBorder", settings.invoiceBorder)
        props.setProperty("invoiceFont", settings.invoiceFont)
        props.setProperty("invoiceWatermark", settings.invoiceWatermark.toString())
        props.setProperty("invoiceShowTitle", settings.invoiceShowTitle.toString())
        // A Long is written in decimal and parsed with toLongOrNull in load, so values beyond the
        // Int range survive the round trip.
        props.setProperty("computerBranchId", settings.computerBranchId.toString())
        props.setProperty("letterheadPath", settings.letterheadPath)
        // Letterhead margins are read back with toIntOrNull and no range check, so whatever
        // integer is written here, negative ones included, comes back exactly as written.
        props.setProperty("letterheadTopMm", settings.letterheadTopMm.toString())
        props.setProperty("letterheadBottomMm", settings.letterheadBottomMm.toString())
        props.setProperty("invoiceFooterImage", settings.invoiceFooterImage)
        props.setProperty("invoiceLabels", settings.invoiceLabels)
        props.setProperty("invoiceBoxEn", settings.invoiceBoxEn)
        props.setProperty("invoiceBoxAr", settings.invoiceBoxAr)
        props.setProperty("invoiceFollowsTheme", settings.invoiceFollowsTheme.toString())
        props.setProperty("logoBackdrop", settings.logoBackdrop.toString())
        props.setProperty("enableVat", settings.enableVat.toString())
        props.setProperty("cPanelServerUrl", settings.cPanelServerUrl)
        props.setProperty("cPanelSecretKey", settings.cPanelSecretKey)
        props.setProperty("enableWebSync", settings.enableWebSync.toString())
        props.setProperty("lanMode", settings.lanMode)
        props.setProperty("lanHubAddress", settings.lanHubAddress)
        props.setProperty("lanKey", settings.lanKey)
        props.setProperty("printVia", settings.printVia)
        props.setProperty("fieldArabicName", settings.fieldArabicName.toString())
        props.setProperty("fieldPhoto", settings.fieldPhoto.toString())
        props.setProperty("fieldDates", settings.fieldDates.toString())
        props.setProperty("fieldCostPrice", settings.fieldCostPrice.toString())
        props.setProperty("fieldCategory", settings.fieldCategory.toString())
        props.setProperty("fieldSerial", settings.fieldSerial.toString())
        props.setProperty("featureCategoryButtons", settings.featureCategoryButtons.toString())
        props.setProperty("featureService", settings.featureService.toString())
        props.setProperty("featureUsedBuy", settings.featureUsedBuy.toString())
        props.setProperty("featureQuickSale", settings.featureQuickSale.toString())
        props.setProperty("featureRentShop", settings.featureRentShop.toString())
        props.setProperty("rentShopOnly", settings.rentShopOnly.toString())
        // Stored as an integer, unlike the neighbouring rent settings, and read back with
        // toIntOrNull and no clamp.
        props.setProperty("rentInvoiceDesign", settings.rentInvoiceDesign.toString())
        props.setProperty("rentInvoicePaper", settings.rentInvoicePaper)
        props.setProperty("rentAutoPrint", settings.rentAutoPrint.toString())
        props.setProperty("rentAutoWhatsApp", settings.rentAutoWhatsApp.toString())
        props.setProperty("rentTerms", settings.rentTerms)
        props.setProperty("featureShopNetwork", settings.featureShopNetwork.toString())
        props.setProperty("featureOffers", settings.featureOffers.toString())
        props.setProperty("keyboardShortcuts", settings.keyboardShortcuts.toString())
        props.setProperty("topClock", settings.topClock.toString())
        props.setProperty("topStation", settings.topStation.toString())
        props.setProperty("topDueChip", settings.topDueChip.toString())
        props.setProperty("topLanguage", settings.topLanguage.toString())
        props.setProperty("topTheme", settings.topTheme.toString())
        props.setProperty("shortcutBar", settings.shortcutBar.toString())
        // Free-form list text goes out as one value. store escapes line breaks and other special
        // characters inside it, and load restores them, so the text is preserved intact.
        props.setProperty("shortcutTabs", settings.shortcutTabs)
        props.setProperty("serviceTypeChips", settings.serviceTypeChips)
        props.setProperty("serviceAccessoryChips", settings.serviceAccessoryChips)
        props.setProperty("featureDueBook", settings.featureDueBook.toString())
        props.setProperty("dayCloseOn", settings.dayCloseOn.toString())
        // The day-close and day-open minute counts are written unclamped; load trims each one and
        // limits it to 0..1439 when reading.
        props.setProperty("dayCloseMinutes", settings.dayCloseMinutes.toString())
        props.setProperty("dayOpenMinutes", settings.dayOpenMinutes.toString())
        props.setProperty("payCustomer", settings.payCustomer.toString())
        props.setProperty("payWhatsapp", settings.payWhatsapp.toString())
        props.setProperty("payNoBill", settings.payNoBill.toString())
        props.setProperty("payCashBox", settings.payCashBox.toString())
        props.setProperty("payReturn", settings.payReturn.toString())
        props.setProperty("payExpense", settings.payExpense.toString())
        props.setProperty("payDiscount", settings.payDiscount.toString())
        props.setProperty("payTaxInvoice", settings.payTaxInvoice.toString())
        props.setProperty("payWallet", settings.payWallet.toString())
        props.setProperty("featureQuotation", settings.featureQuotation.toString())
        props.setProperty("featurePurchases", settings.featurePurchases.toString())
        props.setProperty("featureLabels", settings.featureLabels.toString())
        props.setProperty("featureCustomerScreen", settings.featureCustomerScreen.toString())
        props.setProperty("printerComPort", settings.printerComPort)
        // Baud rates are stored as plain integers and read back with no range check.
        props.setProperty("printerBaud", settings.printerBaud.toString())
        props.setProperty("featureNetPrinter", settings.featureNetPrinter.toString())
        props.setProperty("featureBtPrinter", settings.featureBtPrinter.toString())
        props.setProperty("featureComPrinter", settings.featureComPrinter.toString())
        props.setProperty("featureScale", settings.featureScale.toString())
        props.setProperty("scaleModel", settings.scaleModel)
        props.setProperty("scalePrefixes", settings.scalePrefixes)
        // Written as given; load pulls it into 4..6, and scaleDecimals two lines below into 0..3.
        props.setProperty("scaleCodeDigits", settings.scaleCodeDigits.toString())
        props.setProperty("scaleValueKind", settings.scaleValueKind)
        props.setProperty("scaleDecimals", settings.scaleDecimals.toString())
        props.setProperty("themeMode", settings.themeMode)
        props.setProperty("themeAccent", settings.themeAccent)
        props.setProperty("salesLayout", settings.salesLayout)
        // Written as given; load keeps screenZoom within 60..150.
        props.setProperty("screenZoom", settings.screenZoom.toString())
        props.setProperty("onScreenKeyboard", settings.onScreenKeyboard)
        props.setProperty("timeZoneMode", settings.timeZoneMode)
        props.setProperty("detectedTimeZone", settings.detectedTimeZone)
        props.setProperty("detectedPlace", settings.detectedPlace)
        props.setProperty("autoStart", settings.autoStart.toString())
        props.setProperty("autoUpdates", settings.autoUpdates.toString())
        props.setProperty("orderPhotoOn", settings.orderPhotoOn.toString())
        props.setProperty("orderPhotoEmails", settings.orderPhotoEmails)
        props.setProperty("orderPhotoTgToken", settings.orderPhotoTgToken)
        props.setProperty("orderPhotoTgChat", settings.orderPhotoTgChat)
        props.setProperty("orderPhotoCameras", settings.orderPhotoCameras)
        props.setProperty("attendanceOn", settings.attendanceOn.toString())
        props.setProperty("attendanceDevices", settings.attendanceDevices)
        props.setProperty("attendanceStart", settings.attendanceStart)
        props.setProperty("attendanceEnd", settings.attendanceEnd)
        props.setProperty("attendanceGrace", settings.attendanceGrace)
        props.setProperty("attendanceNotify", settings.attendanceNotify.toString())
        props.setProperty("attendanceShifts", settings.attendanceShifts)
        // The order of these setProperty calls has no effect on the result, since each key is an
        // independent entry in the Properties table.
        props.setProperty("attendanceStaff", settings.attendanceStaff)
        // Creates the settings folder on the first save, and the returned Boolean is ignored. If
        // the folder cannot be made, the FileOutputStream below throws FileNotFoundException and
        // save returns false.
        settingsFile.parentFile?.mkdirs()
        // Write to a temp file then rename over the real one, so a failed
        // write does not leave a half-written settings file behind.
        val tmp = File(settingsFile.parentFile, settingsFile.name + ".tmp")
        // store writes a comment header with this title and a date line, then one escaped entry
        // per key. use closes the stream, which flushes it and releases the file before the
        // rename, so the temp file is complete and closed when it is moved.
        FileOutputStream(tmp).use { props.store(it, "SouqPulse POS Settings") }
        // renameTo returns false instead of throwing when it cannot replace the target, as happens
        // on platforms such as Windows that refuse to rename onto an existing file.
        if (!tmp.renameTo(settingsFile)) {
            // Removing the current file first clears the way for the second rename. Between these
            // two lines no settings file exists under the real name, and during that window load
            // would see no file and return defaults.
            settingsFile.delete()
            // Moves the freshly written temp file into place under the real name.
            if (!tmp.renameTo(settingsFile)) throw IOException("Could not replace $settingsFile")
        }
        // Reached only when no exception was thrown by any step above.
        true
    } catch (e: Exception) {
        // Failures are reported only as a stack trace on standard error.
        e.printStackTrace()
        // If the exception came before the rename, the earlier settings file is still in place and
        // untouched.
        false
    }

    /**
     * Returns the raw text, including an empty string, so a key that is present with no value
     * overrides the default with empty text; only a missing key falls back to def.
     */
    private fun loadString(props: Properties, key: String, def: String): String = props.getProperty(key) ?: def

    /**
     * Only the exact lower-case strings true and false parse. Anything else, such as True, 1 or an
     * empty value, gives null and then the default; for example, autoStart=TRUE leaves
     * defaults.autoStart in effect.
     */
    private fun loadBoolean(props: Properties, key: String, def: Boolean): Boolean =
        props.getProperty(key)?.toBooleanStrictOrNull() ?: def

    private fun loadDouble(props: Properties, key: String, def: Double): Double =
        props.getProperty(key)?.toDoubleOrNull() ?: def
}
