/*
 * Checks the settings dialog's save and close helpers, the staff and PIN functions backed by
 * AuthManager, and the automatic time-zone loop. setUp builds a TestShop with no view model,
 * registers a fresh profile with the admin PIN and clears any settings draft. Tests that need a
 * view model get one from start(), and the first test makes a second one to read the settings back
 * as after a restart. Drafts is cleared again after each test, so an unsaved draft does not reach
 * the next one.
 */
package com.velrovel.souqpulse.settingsdialog

import androidx.compose.runtime.mutableStateOf
import com.velrovel.souqpulse.TestShop
import com.velrovel.souqpulse.desktop.syncAutoTimeZone
import com.velrovel.souqpulse.presentation.viewmodel.PosSettings
import com.velrovel.souqpulse.presentation.viewmodel.PosViewModel
import com.velrovel.souqpulse.ui.components.addStaffMember
import com.velrovel.souqpulse.ui.components.closeSettingsDialog
import com.velrovel.souqpulse.ui.components.saveSettingsDialog
import com.velrovel.souqpulse.ui.components.updatePinAndReport
import com.velrovel.souqpulse.ui.components.verifyLogin
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.AuthManager
import com.velrovel.souqpulse.utils.Drafts
import com.velrovel.souqpulse.utils.SettingsStore
import java.io.File
import java.net.ServerSocket
import java.util.TimeZone
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SettingsDialogTest {

    @TempDir
    lateinit var home: File

    private lateinit var shop: TestShop

    /**
     * The PIN given to registerProfile. Later tests compare it with staff PINs and use it to sign
     * in.
     */
    private val adminPin = "2580"

    @BeforeEach
    fun setUp() {
        shop = TestShop(home, openVm = false)
        // AuthManager keeps the file it found on first use; registering again starts it afresh.
        assertTrue(AuthManager.registerProfile("Test Shop", "", "owner@test.example", "", "", "secret99", adminPin, overwriteExisting = true))
        Drafts.clearSettings()
    }

    @AfterEach
    fun tearDown() {
        shop.close()
        Drafts.clearSettings()
    }

    /** A view model as the program makes it at start-up. */
    private fun start(): PosViewModel = shop.newVm()

    @Test
    fun `saving the dialog keeps the settings and the shop profile after a restart`() {
        val vm = start()
        // shown holds the dialog's last saved settings, and current holds the edits. Since closing
        // afterwards leaves no draft, the save must bring shown up to current.
        val shown = mutableStateOf(vm.settings.value)
        val current = mutableStateOf(
            shown.value.copy(
                storeNameEn = "Souq Al Noor", currencySymbol = "AED", vatRatePercent = 15.0,
                featureQuotation = false, invoiceTemplate = "ELEGANT", receiptTemplate = "BOXED",
            )
        )
        // savedProfile and profile play the same saved-versus-edited roles for the shop profile.
        val savedProfile = mutableStateOf(AuthManager.getProfile()!!)
        val profile = mutableStateOf(savedProfile.value.copy(companyName = "Souq Al Noor LLC", address = "Muttrah"))

        assertTrue(saveSettingsDialog(vm::updateSettings, shown, current, profile, savedProfile))
        var closed = false
        // closeSettingsDialog gets shown.value as it stands after the save and runs the close
        // callback.
        closeSettingsDialog(shown.value, { closed = true }, current, profile, savedProfile)
        assertTrue(closed)
        // Everything was saved, so closing leaves no draft behind.
        assertNull(Drafts.loadSettings(vm.settings.value))
        assertNull(Drafts.profile)

        // A second view model reads the stored settings as the program would at start-up.
        val s = start().settings.value
        assertEquals("Souq Al Noor", s.storeNameEn)
        assertEquals("AED", s.currencySymbol)
        assertEquals(15.0, s.vatRatePercent)
        assertFalse(s.featureQuotation)
        assertEquals("ELEGANT", s.invoiceTemplate)
        assertEquals("BOXED", s.receiptTemplate)
        val p = AuthManager.getProfile()!!
        assertEquals("Souq Al Noor LLC", p.companyName)
        assertEquals("Muttrah", p.address)
    }

    @Test
    fun `closing without saving keeps the edits as a draft and stores nothing`() {
        val vm = start()
        val shown = vm.settings.value
        val current = mutableStateOf(shown.copy(currencySymbol = "SAR"))
        val savedProfile = mutableStateOf(AuthManager.getProfile()!!)
        val profile = mutableStateOf(savedProfile.value.copy(companyName = "Draft Name"))

        // Closing with unsaved edits keeps them as a draft. Drafts.loadSettings(shown) gives back
        // the edited settings and Drafts.profile the edited profile.
        closeSettingsDialog(shown, {}, current, profile, savedProfile)

        assertEquals("SAR", Drafts.loadSettings(shown)?.currencySymbol)
        assertEquals("Draft Name", Drafts.profile?.companyName)
        // A new SettingsStore still loads the old currency, and AuthManager still holds the old
        // company name, so nothing was saved.
        assertEquals(shown.currencySymbol, SettingsStore().load(PosSettings()).currencySymbol)
        assertEquals("Test Shop", AuthManager.getProfile()!!.companyName)
    }

    @Test
    fun `a cashier added with a PIN signs in with it, and a PIN in use is refused`() {
        // addStaffMember returns a success flag paired with a message in the language passed.
        val (added, _) = addStaffMember(AppLanguage.ENGLISH, "Sara", "Cashier", "4321", "", 0L)
        assertTrue(added)

        // A PIN held by a staff member or by the admin is refused. Names are compared without
        // case, so "sara" clashes with "Sara". In the end the staff list holds only Sara.
        assertEquals(false to "This PIN is already in use", addStaffMember(AppLanguage.ENGLISH, "Omar", "Cashier", "4321", "", 0L))
        assertEquals(false to "This PIN is already in use", addStaffMember(AppLanguage.ENGLISH, "Omar", "Cashier", adminPin, "", 0L))
        assertEquals(false to "This name is already in use", addStaffMember(AppLanguage.ENGLISH, "sara", "Cashier", "1357", "", 0L))
        assertEquals(listOf("Sara"), AuthManager.getStaffList().map { it.name })

        // The first part of the result pairs the success flag with the staff member the PIN
        // matched.
        val (signedIn, _) = verifyLogin(false, "", "4321")
        assertTrue(signedIn.first)
        assertEquals("Sara", signedIn.second?.name)
        assertEquals("Cashier", signedIn.second?.role)
    }

    @Test
    fun `the admin PIN changes only to a PIN no staff member or branch has, and the old one stops working`() = runBlocking {
        assertTrue(addStaffMember(AppLanguage.ENGLISH, "Sara", "Cashier", "4321", "", 0L).first)
        // These states are what updatePinAndReport writes. It clears checking when it is done and
        // sets message to a flag and text. On success it empties both PIN fields, and on a refusal
        // newPin keeps what was typed.
        val checking = mutableStateOf(true)
        val message = mutableStateOf<Pair<Boolean, String>?>(null)
        val oldPin = mutableStateOf(adminPin)
        val newPin = mutableStateOf("4321")

        // Sara's 4321 is refused, and because ARABIC is passed the message comes back in Arabic.
        updatePinAndReport(AppLanguage.ARABIC, oldPin.value, newPin.value, checking, message, oldPin, newPin)
        assertEquals(false to "هذا الرمز مستخدم من قبل موظف", message.value)
        assertFalse(checking.value)
        assertEquals("4321", newPin.value)

        // A branch PIN blocks that PIN as well, though the message still speaks of a staff member.
        assertEquals(AuthManager.BranchResult.OK, AuthManager.addBranch("North", "", "north@test.example", "", "secret99", "2468"))
        newPin.value = "2468"
        updatePinAndReport(AppLanguage.ENGLISH, oldPin.value, newPin.value, checking, message, oldPin, newPin)
        assertEquals(false to "This PIN is already used by a staff member", message.value)

        newPin.value = "9753"
        updatePinAndReport(AppLanguage.ENGLISH, oldPin.value, newPin.value, checking, message, oldPin, newPin)
        assertEquals(true to "PIN updated successfully!", message.value)
        assertEquals("" to "", oldPin.value to newPin.value)

        // The admin now signs in with 9753, and the old PIN fails.
        assertEquals("Admin", verifyLogin(false, "", "9753").first.second?.role)
        assertFalse(verifyLogin(false, "", adminPin).first.first)
    }

    @Test
    fun `a time zone picked while the zone sync runs is applied on its next pass`() = runTest {
        val vm = start()
        // setDefault changes the zone for the whole JVM, so the old zone is saved here and put
        // back in finally.
        val before = TimeZone.getDefault()
        // The online lookup goes to a closed local port and fails at once.
        System.setProperty("https.proxyHost", "127.0.0.1")
        // ServerSocket(0) takes a free port and use closes it at once, so a connection through
        // that proxy port is refused.
        System.setProperty("https.proxyPort", ServerSocket(0).use { it.localPort }.toString())
        val mode = mutableStateOf<String?>("Asia/Muscat")
        // The loop runs as a child of runTest, with mode holding the picked zone. runCurrent runs
        // it up to its first suspension, and by then Asia/Muscat is applied.
        val sync = launch { syncAutoTimeZone(vm, mode) }
        try {
            runCurrent()
            assertEquals("Asia/Muscat", TimeZone.getDefault().id)
            mode.value = "Asia/Tokyo"
            // Each round sleeps 20 ms in real time for work outside the test scheduler. It then
            // advances virtual time by three hours and one millisecond and runs whatever became
            // due. There are up to 100 rounds, stopping the work once Tokyo is applied.
            repeat(100) {
                if (TimeZone.getDefault().id != "Asia/Tokyo") { Thread.sleep(20); advanceTimeBy(3 * 60 * 60 * 1000L + 1); runCurrent() }
            }
            assertEquals("Asia/Tokyo", TimeZone.getDefault().id)
        } finally {
            // The loop is cancelled before the zone is restored, so it cannot set the zone again
            // afterwards.
            sync.cancel()
            TimeZone.setDefault(before)
            System.clearProperty("https.proxyHost"); System.clearProperty("https.proxyPort")
        }
    }
}
