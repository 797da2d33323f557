/*
 * Holds the fixed pieces of a return dialog's UI (icons, translated labels and button contents) as
 * composable lambdas that are created once, when the object is first accessed. Each private val is
 * a stateless lambda that takes no parameters. Each public getter returns that same stored
 * instance, so every call site gets an identical object on every recomposition. Labels pass an
 * English string and two escaped alternatives to tr. Lambdas with a RowScope receiver fit slots
 * that provide a RowScope, such as the content of a material3 Button.
 */
package com.velrovel.souqpulse.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.velrovel.souqpulse.utils.tr

// Shared, stateless composable lambdas used by the return dialog.
object ReturnDialogSlots {
    /**
     * A null contentDescription gives the icon no accessibility label, so it counts as decorative;
     * the same holds for every icon below.
     */
    private val backArrowIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
    /**
     * The RowScope receiver lets this be passed directly as a button's content slot; the lambda
     * itself makes no use of the scope.
     */
    private val closeButtonText: @Composable RowScope.() -> Unit = {
        Text(
            tr("Close", "\u0625\u063a\u0644\u0627\u0642", "\u09ac\u09a8\u09cd\u09a7"),
        )
    }
    /**
     * The label reads no state, so it redraws the same way whichever invoice the dialog is
     * handling.
     */
    private val invoiceNumberLabel: @Composable () -> Unit = {
        Text(
            tr(
                "Invoice number",
                "\u0631\u0642\u0645 \u0627\u0644\u0641\u0627\u062a\u0648\u0631\u0629",
                "\u0987\u09a8\u09ad\u09af\u09bc\u09c7\u09b8 \u09a8\u09ae\u09cd\u09ac\u09b0",
            ),
        )
    }
    /**
     * Always renders the literal text "000146", with leading zeros kept because it is a string and
     * not a number.
     */
    private val invoiceNumberValue: @Composable () -> Unit = {
        Text("000146")
    }
    /**
     * Has no size modifier, so it keeps the Icon default size, unlike the 16.dp payment icons
     * further down.
     */
    private val qrCodeIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.QrCodeScanner,
            contentDescription = null,
        )
    }
    private val searchIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }
    /**
     * Padding comes before fillMaxWidth, so the width fill applies inside the 12.dp inset; in a
     * 300.dp-wide parent the text gets 276.dp of width.
     */
    private val allReturnedMessage: @Composable () -> Unit = {
        Text(
            tr(
                "Everything on this invoice was already returned.",
                "\u062a\u0645 \u0625\u0631\u062c\u0627\u0639 \u0643\u0644 \u0645\u0627 \u0641\u064a \u0647\u0630\u0647 \u0627\u0644\u0641\u0627\u062a\u0648\u0631\u0629.",
                "\u098f\u0987 \u0987\u09a8\u09ad\u09af\u09bc\u09c7\u09b8\u09c7\u09b0 \u09b8\u09ac \u0986\u0987\u099f\u09c7\u09ae \u0986\u0997\u09c7\u0987 \u09b0\u09bf\u099f\u09be\u09b0\u09cd\u09a8 \u09b9\u09af\u09bc\u09c7\u099b\u09c7\u0964",
            ),
            modifier = Modifier.padding(12.dp).fillMaxWidth(),
            color = ReturnRed,
            fontWeight = FontWeight.SemiBold,
        )
    }
    /**
     * removeIcon and addIcon have no size modifier, so their size comes from whichever slot they
     * are passed into.
     */
    private val removeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Remove, contentDescription = null)
    }
    private val addIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Add, contentDescription = null)
    }
    /**
     * Like closeButtonText, this takes a RowScope receiver so it can fill a button's content slot.
     */
    private val allButtonText: @Composable RowScope.() -> Unit = {
        Text(tr("All", "\u0627\u0644\u0643\u0644", "\u09b8\u09ac"))
    }
    /**
     * The cash, card, mobile wallet, due and mixed labels share SemiBold weight, which gives the
     * payment choices one look.
     */
    private val cashLabel: @Composable () -> Unit = {
        Text(
            tr(
                "Cash (from drawer)",
                "\u0646\u0642\u062f\u0627\u064b (\u0645\u0646 \u0627\u0644\u062f\u0631\u062c)",
                "\u0995\u09cd\u09af\u09be\u09b6 (\u09a1\u09cd\u09b0\u09af\u09bc\u09be\u09b0 \u09a5\u09c7\u0995\u09c7)",
            ),
            fontWeight = FontWeight.SemiBold,
        )
    }
    /**
     * Each payment label has its own 16.dp icon; this one goes with the cash option.
     */
    private val paymentsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Payments, contentDescription = null, modifier = Modifier.size(16.dp))
    }
    /**
     * Has a short English text and no modifiers, so its width follows its content.
     */
    private val cardLabel: @Composable () -> Unit = {
        Text(
            tr("Card", "\u0628\u0637\u0627\u0642\u0629", "\u0995\u09be\u09b0\u09cd\u09a1"),
            fontWeight = FontWeight.SemiBold,
        )
    }
    /**
     * Same 16.dp size as the other payment icons, so the option icons line up.
     */
    private val creditCardIcon: @Composable () -> Unit = {
        Icon(Icons.Default.CreditCard, contentDescription = null, modifier = Modifier.size(16.dp))
    }
    /**
     * Label for the mobile wallet choice, in the same three-string tr form as the other labels.
     */
    private val mobileWalletLabel: @Composable () -> Unit = {
        Text(
            tr(
                "Mobile wallet",
                "\u0627\u0644\u0645\u062d\u0641\u0638\u0629 \u0627\u0644\u0625\u0644\u0643\u062a\u0631\u0648\u0646\u064a\u0629",
                "\u09ae\u09cb\u09ac\u09be\u0987\u09b2 \u0993\u09af\u09bc\u09be\u09b2\u09c7\u099f",
            ),
            fontWeight = FontWeight.SemiBold,
        )
    }
    private val phoneAndroidIcon: @Composable () -> Unit = {
        Icon(Icons.Default.PhoneAndroid, contentDescription = null, modifier = Modifier.size(16.dp))
    }
    /**
     * Label for reducing a customer's due instead of paying money out; menuBookIcon below is its
     * 16.dp icon.
     */
    private val takeOffDueLabel: @Composable () -> Unit = {
        Text(
            tr(
                "Take off customer's due",
                "\u062e\u0635\u0645 \u0645\u0646 \u062f\u064a\u0646 \u0627\u0644\u0639\u0645\u064a\u0644",
                "\u0995\u09be\u09b8\u09cd\u099f\u09ae\u09be\u09b0\u09c7\u09b0 \u09ac\u09be\u0995\u09bf \u09a5\u09c7\u0995\u09c7 \u0995\u09be\u099f\u09c1\u09a8",
            ),
            fontWeight = FontWeight.SemiBold,
        )
    }
    private val menuBookIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.MenuBook, contentDescription = null, modifier = Modifier.size(16.dp))
    }
    /**
     * Label for the split option; mixedPaymentsIcon below draws it an icon.
     */
    private val mixedLabel: @Composable () -> Unit = {
        Text(
            tr(
                "Mixed (split)",
                "\u0645\u062e\u062a\u0644\u0637 (\u062a\u0642\u0633\u064a\u0645)",
                "\u09ae\u09bf\u09b6\u09cd\u09b0 (\u09ad\u09be\u0997 \u0995\u09b0\u09c7)",
            ),
            fontWeight = FontWeight.SemiBold,
        )
    }
    /**
     * Draws the same Payments icon at the same size as paymentsIcon but is a separate instance
     * with its own getter, so each option can change its icon alone.
     */
    private val mixedPaymentsIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Payments, contentDescription = null, modifier = Modifier.size(16.dp))
    }
    /**
     * Used as a text-field label; the English text includes examples and marks the reason as
     * optional.
     */
    private val reasonLabel: @Composable () -> Unit = {
        Text(
            tr(
                "Reason (optional) \u2014 e.g. damaged, wrong item",
                "\u0627\u0644\u0633\u0628\u0628 (\u0627\u062e\u062a\u064a\u0627\u0631\u064a)",
                "\u0995\u09be\u09b0\u09a3 (\u0990\u099a\u09cd\u099b\u09bf\u0995) \u2014 \u09af\u09c7\u09ae\u09a8: \u09a8\u09b7\u09cd\u099f, \u09ad\u09c1\u09b2 \u0986\u0987\u099f\u09c7\u09ae",
            ),
        )
    }
    /**
     * Button content in a row: a 16.dp lock icon, a 6.dp Spacer, then Bold text, so the icon sits
     * 6.dp before the label.
     */
    private val returnWithPinButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text(
            tr(
                "Return (admin PIN)",
                "\u0625\u0631\u062c\u0627\u0639 (\u0631\u0645\u0632 \u0627\u0644\u0645\u062f\u064a\u0631)",
                "\u09b0\u09bf\u099f\u09be\u09b0\u09cd\u09a8 (\u0985\u09cd\u09af\u09be\u09a1\u09ae\u09bf\u09a8 \u09aa\u09bf\u09a8)",
            ),
            fontWeight = FontWeight.Bold,
        )
    }

    /**
     * Each getter returns the stored val, never a new lambda, so two calls return the same
     * reference.
     */
    fun getBackArrowIcon(): @Composable () -> Unit = backArrowIcon

    /**
     * The return type keeps the RowScope receiver, so callers can pass the result only to slots
     * that provide a RowScope.
     */
    fun getCloseButtonText(): @Composable RowScope.() -> Unit = closeButtonText

    fun getInvoiceNumberLabel(): @Composable () -> Unit = invoiceNumberLabel

    fun getInvoiceNumberValue(): @Composable () -> Unit = invoiceNumberValue

    fun getQrCodeIcon(): @Composable () -> Unit = qrCodeIcon

    fun getSearchIcon(): @Composable () -> Unit = searchIcon

    fun getAllReturnedMessage(): @Composable () -> Unit = allReturnedMessage

    fun getRemoveIcon(): @Composable () -> Unit = removeIcon

    fun getAddIcon(): @Composable () -> Unit = addIcon

    fun getAllButtonText(): @Composable RowScope.() -> Unit = allButtonText

    fun getCashLabel(): @Composable () -> Unit = cashLabel

    fun getPaymentsIcon(): @Composable () -> Unit = paymentsIcon

    fun getCardLabel(): @Composable () -> Unit = cardLabel

    fun getCreditCardIcon(): @Composable () -> Unit = creditCardIcon

    fun getMobileWalletLabel(): @Composable () -> Unit = mobileWalletLabel

    fun getPhoneAndroidIcon(): @Composable () -> Unit = phoneAndroidIcon

    fun getTakeOffDueLabel(): @Composable () -> Unit = takeOffDueLabel

    fun getMenuBookIcon(): @Composable () -> Unit = menuBookIcon

    fun getMixedLabel(): @Composable () -> Unit = mixedLabel

    fun getMixedPaymentsIcon(): @Composable () -> Unit = mixedPaymentsIcon

    fun getReasonLabel(): @Composable () -> Unit = reasonLabel

    /**
     * Returns the button content for the PIN return, the last of the RowScope lambdas kept here.
     */
    fun getReturnWithPinButtonContent(): @Composable RowScope.() -> Unit = returnWithPinButtonContent
}
