/*
 * Decides which customers who owe money should get a due-date reminder, and builds the reminder
 * text in the chosen language. Dates are passed around as ISO strings and turned into LocalDate by
 * parse, which status, daysLeft, needsReminder and pretty all share. A blank or malformed date
 * therefore becomes NO_DATE, null, false or the raw text instead of throwing. dueToday runs a
 * customer list through needsReminder, taking amounts from an id-to-amount map. message builds the
 * text for one customer from status and pretty. Every date check takes today as a parameter, so a
 * caller can use one fixed date for a whole pass.
 */
package com.velrovel.souqpulse.domain.model

import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.CurrencyUtils
import com.velrovel.souqpulse.utils.ReceiptPdf
import com.velrovel.souqpulse.utils.tr
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Builds due-date reminders for customers who still owe money.
 *
 * A reminder is offered once a customer's [Customer.dueDate] has been reached
 * (today or earlier) and it is still unpaid, so the merchant can prompt the
 * customer to pay - either at the shop or through the payment details in
 * [ReceiptPdf.PayInfo]. See [needsReminder] for when a reminder is repeated.
 */
object DueReminders {

    /** Where a due date stands relative to today. */
    enum class Status { NO_DATE, UPCOMING, TODAY, OVERDUE }

    /** Parse an ISO yyyy-MM-dd date, or null when it is blank / invalid. */
    fun parse(date: String): LocalDate? = runCatching { LocalDate.parse(date.trim()) }.getOrNull()

    /** Where [dueDate] stands relative to [today]. */
    fun status(dueDate: String, today: LocalDate = LocalDate.now()): Status {
        // A blank or unparsable date gives NO_DATE before any comparison is made.
        val due = parse(dueDate) ?: return Status.NO_DATE
        return when {
            due.isBefore(today) -> Status.OVERDUE
            due.isEqual(today) -> Status.TODAY
            else -> Status.UPCOMING
        }
    }

    /** Signed number of days from today until [dueDate] (negative = overdue). */
    fun daysLeft(dueDate: String, today: LocalDate = LocalDate.now()): Long? {
        val due = parse(dueDate) ?: return null
        // The result is the number of whole days from today to due. For example, with today on 10
        // May and due on 7 May it returns -3, and it returns 0 when the two dates are equal.
        return ChronoUnit.DAYS.between(today, due)
    }

    /**
     * Whether to offer a reminder RIGHT NOW. A customer is offered one when
     * their due date has been reached and they still owe money - but a
     * reminder already sent is NOT sent again until either:
     *  - the due date is moved to a LATER date than the last reminder, OR
     *  - [repeatDays] days have passed since the last reminder was sent,
     *    whichever happens first.
     *
     * Pure date logic - takes "today" as a parameter.
     */
    fun needsReminder(
        c: Customer,
        due: Double,
        today: LocalDate = LocalDate.now(),
        repeatDays: Int = 3,
    ): Boolean {
        // The threshold is a small tolerance instead of zero, so a balance of 0.0004 counts as
        // paid and gets no reminder.
        if (due <= 0.0005) return false                       // nothing owed
        val reminder = parse(c.dueDate) ?: return false       // no due date set
        if (reminder.isAfter(today)) return false             // due date not yet reached
        val lastRemind = parse(c.lastRemindedDate)
            ?: return true                                    // reached and never reminded -> remind
        // For example, due 1 May, last reminded 28 April, today 5 May: the last reminder came
        // before the current due date, so a reminder is offered straight away without waiting
        // repeatDays.
        if (lastRemind.isBefore(reminder)) return true        // new (later) due date -> remind
        // Reminded on/after this due date: re-remind only once repeatDays
        // have elapsed since the last reminder was sent.
        if (!lastRemind.isBefore(today)) return false         // reminder already sent today
        // For example, last reminded 1 May with repeatDays 3: on 4 May the gap is 3 days, so it
        // returns true, but on 3 May the gap is 2 days, so it returns false. A repeatDays of zero
        // or less turns off repeats once a customer has been reminded on or after the due date.
        return repeatDays > 0 && ChronoUnit.DAYS.between(lastRemind, today) >= repeatDays
    }

    /**
     * All customers that are due a reminder right now, sorted by due date,
     * earliest first. [dues] maps a customer id to the amount they owe.
     */
    fun dueToday(
        customers: List<Customer>,
        dues: Map<Long, Double>,
        today: LocalDate = LocalDate.now(),
        repeatDays: Int = 3,
    ): List<Customer> {
        // A customer missing from dues is treated as owing 0.0 and is dropped. sortedBy is stable,
        // so customers with the same due date keep their input order.
        return customers
            .filter { needsReminder(it, dues[it.id] ?: 0.0, today, repeatDays) }
            .sortedBy { it.dueDate } // ISO yyyy-MM-dd sorts chronologically
    }

    /** A human display form (26 Apr 2026) for an ISO date, for message text. */
    fun pretty(date: String): String =
        parse(date)?.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.US)) ?: date

    /**
     * The reminder message sent to a customer, written in [lang].
     *
     * Payment lines are added one per non-blank field of [pay], so partial
     * saved details never produce a blank "Bank: " row. [withCard] tells
     * whether the card image with the QR code is sent along, and [today] is
     * the date the due date is compared against (see [status]).
     */
    fun message(
        lang: AppLanguage,
        customerName: String,
        due: Double,
        currency: String,
        dueDate: String,
        shopName: String,
        shopPhone: String,
        pay: ReceiptPdf.PayInfo,
        withCard: Boolean = false,
        today: LocalDate = LocalDate.now(),
    ): String {
        val payNumber = pay.payNumber
        val hasAnyPayInfo = pay.hasAny
        // hasQr only affects the output when withCard is also true.
        val hasQr = pay.qrImagePath.isNotBlank()
        val amount = CurrencyUtils.formatAmount(due, currency)
        // One status value picks the opening sentence and also decides whether the "Pay by" row
        // appears.
        val state = status(dueDate, today)
        val sb = StringBuilder()
        sb.append("*$shopName*\n\n")
        sb.append("${lang.tr("Dear", "عزيزي", "প্রিয়")} $customerName,\n")
        when (state) {
            Status.TODAY -> sb.append(
                lang.tr(
                    "This is a friendly reminder that your due payment is today.",
                    "نذكّركم بلطف أن موعد سداد المبلغ المستحق هو اليوم.",
                    "মনে করিয়ে দিচ্ছি, আজ আপনার বাকি টাকা পরিশোধের দিন।",
                ),
            )
            // OVERDUE is only reached when the date parsed, so pretty always shows a formatted
            // date here and never the raw string.
            Status.OVERDUE -> sb.append(
                "${lang.tr("Your due payment date (", "موعد سداد المبلغ المستحق (", "আপনার বাকি পরিশোধের তারিখ (")}" +
                    "${pretty(dueDate)}${lang.tr(") has passed.", ") قد مضى.", ") পার হয়ে গেছে।")}",
            )
            Status.UPCOMING -> sb.append(
                "${lang.tr("Your due payment date is ", "موعد سداد المبلغ المستحق هو ", "আপনার বাকি পরিশোধের তারিখ ")}" +
                    "${pretty(dueDate)}${lang.tr(".", ".", "।")}",
            )
            // NO_DATE covers both a missing due date and one that cannot be parsed, so this
            // wording never mentions a date.
            Status.NO_DATE -> sb.append(
                lang.tr(
                    "This is a friendly reminder about your due balance.",
                    "نذكّركم بلطف برصيدكم المستحق.",
                    "আপনার বাকির কথা মনে করিয়ে দিচ্ছি।",
                ),
            )
        }
        sb.append("\n\n")
        sb.append("💰 ${lang.tr("Amount due", "المبلغ المستحق", "বাকি টাকা")}: *$amount*\n")
        // The row is skipped for NO_DATE because pretty would only echo the unparsed text back.
        if (state != Status.NO_DATE) sb.append("📅 ${lang.tr("Pay by", "تاريخ السداد", "পরিশোধের তারিখ")}: ${pretty(dueDate)}\n")

        // hasAny chooses between listing payment details and asking for a shop visit. Inside the
        // branch each field is checked again, so only the fields that are filled in get a row.
        if (hasAnyPayInfo) {
            sb.append("\n*${lang.tr("How to pay", "طريقة الدفع", "কীভাবে দেবেন")}* — ${lang.tr("at the shop or by transfer:", "في المحل أو بالتحويل:", "দোকানে এসে বা ট্রান্সফার করে:")}\n")
            // A whitespace-only value fails isNotBlank and is left out. The values that are shown
            // are trimmed first.
            if (payNumber.isNotBlank()) sb.append("📱 ${lang.tr("Mobile payment", "الدفع عبر الهاتف", "মোবাইল পেমেন্ট")}: *${payNumber.trim()}*\n")
            if (pay.payName.isNotBlank()) sb.append("👤 ${lang.tr("Name", "الاسم", "নাম")}: ${pay.payName.trim()}\n")
            if (pay.payBank.isNotBlank()) sb.append("🏦 ${lang.tr("Bank", "البنك", "ব্যাংক")}: ${pay.payBank.trim()}\n")
            if (pay.payDetails.isNotBlank()) sb.append("🔢 ${lang.tr("Account", "رقم الحساب", "অ্যাকাউন্ট")}: ${pay.payDetails.trim()}\n")
            // Only point at the QR code when the card image carrying it is sent along.
            if (withCard && hasQr) sb.append("📷 ${lang.tr("Or scan the QR code in the picture.", "أو امسح رمز QR في الصورة.", "অথবা ছবির QR কোড স্ক্যান করুন।")}\n")
        } else {
            sb.append("\n${lang.tr("Kindly visit the shop to settle it.", "نرجو زيارة المحل للسداد.", "অনুগ্রহ করে দোকানে এসে পরিশোধ করুন।")}\n")
        }
        // The phone row is left out when the phone is blank, and the number is printed as given,
        // without trimming.
        if (shopPhone.isNotBlank()) sb.append("☎ $shopPhone\n")
        sb.append("\n${lang.tr("Thank you!", "شكراً لكم!", "ধন্যবাদ!")}")
        return sb.toString().trim()
    }
}
