/*
 * Tests the login and manager-approval helpers against a real AuthManager profile with a known
 * admin password and PIN. Before each test the profile is registered again, overwriting any
 * earlier one. Form holds the mutable states that attemptLogin reads and writes, and it runs each
 * attempt to completion before returning, so the asserts see the final state. The tests cover
 * admin and staff sign-in, the failure count, the lockout after LOGIN_TRIES, the online check for
 * an unknown email, and approval and lockout in the manager prompt.
 */
package com.velrovel.souqpulse.desktop

import androidx.compose.runtime.mutableStateOf
import com.velrovel.souqpulse.domain.model.StaffUser
import com.velrovel.souqpulse.ui.components.LOGIN_TRIES
import com.velrovel.souqpulse.ui.components.MANAGER_TRIES
import com.velrovel.souqpulse.ui.components.attemptLogin
import com.velrovel.souqpulse.ui.components.submitManagerAuthorization
import com.velrovel.souqpulse.ui.components.verifyLogin
import com.velrovel.souqpulse.utils.AppLanguage
import com.velrovel.souqpulse.utils.AuthManager
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SignInTest {

    private val password = "secret99"
    private val pin = "2580"

    @BeforeTest
    fun registerShop() {
        // AuthManager keeps its file under user.home, fixed on first use.
        if (System.getProperty("signin.home") == null) {
            val home = Files.createTempDirectory("signin-home").toString()
            System.setProperty("signin.home", home)
            System.setProperty("user.home", home)
        }
        // overwriteExisting resets the profile to the same password and PIN before every test,
        // because the profile file outlives each test. Fields the tests don't use are passed as
        // empty strings.
        assertTrue(AuthManager.registerProfile("Test Shop", "", "owner@test.example", "", "", password, pin, overwriteExisting = true))
        assertTrue(AuthManager.hasProfile())
    }

    /** One login form's state, driven through attemptLogin as the Enter key does. */
    private inner class Form(byUsername: Boolean = false, user: String = "") {
        val checking = mutableStateOf(false)
        val lockedUntil = mutableStateOf(0L)
        val error = mutableStateOf("")
        val secret = mutableStateOf("")
        val useUsername = mutableStateOf(byUsername)
        val username = mutableStateOf(user)
        val onlineCheck = mutableStateOf(false)
        val failed = mutableStateOf(0)
        val otherShop = mutableStateOf<Triple<String, String, String>?>(null)
        /**
         * signedIn is set only by the success callback, and online only by the online-check
         * callback, whose two arguments are ignored.
         */
        var signedIn: StaffUser? = null
        var online = false

        /**
         * runBlocking around coroutineScope makes login wait for any coroutine that attemptLogin
         * starts in the scope it is given.
         */
        fun login(typed: String) = runBlocking {
            secret.value = typed
            coroutineScope {
                // The arguments are positional, so their order must match attemptLogin's parameter
                // list.
                attemptLogin(AppLanguage.ENGLISH, { _, _ -> online = true }, this, checking, lockedUntil, error,
                    secret, useUsername, username, onlineCheck, { signedIn = it }, failed, otherShop)
            }
        }
    }

    @Test
    fun adminPasswordAndPinSignInAsAdmin() {
        // Both the admin password and the admin PIN sign in with role Admin.
        val byPassword = Form().apply { login(password) }.signedIn
        assertEquals("Admin", byPassword?.role)
        assertEquals("Admin", Form().apply { login(pin) }.signedIn?.role)
        // The second value marks an admin password login.
        assertTrue(verifyLogin(false, "", password).second)
        assertFalse(verifyLogin(false, "", pin).second)
    }

    @Test
    fun wrongPasswordOrPinShowsTheErrorAndCounts() {
        val form = Form()
        // "1111" is neither the password nor the PIN, so it counts as a failure.
        form.login("1111")
        assertNull(form.signedIn)
        assertEquals(1, form.failed.value)
        assertTrue(form.error.value.startsWith("Wrong password or PIN"))
        form.login("not-the-password")
        assertNull(form.signedIn)
        assertEquals(2, form.failed.value)
        // A right PIN afterwards signs in and clears the count.
        form.login(pin)
        assertEquals("Admin", form.signedIn?.role)
        assertEquals(0, form.failed.value)
    }

    @Test
    fun staffPinSignsInAsThatStaffMember() {
        // addStaffUser reports success, and after it the PIN 4321 belongs to Sara.
        assertTrue(AuthManager.addStaffUser("Sara", "Cashier", "4321"))
        val byPin = Form().apply { login("4321") }.signedIn
        assertEquals("Sara", byPin?.name)
        assertEquals("Cashier", byPin?.role)
        // The signed-in user never carries the PIN hash.
        assertEquals("", byPin?.pinHash)
        // The lowercase "sara" still signs Sara in, so username matching here does not depend on
        // case.
        assertEquals("Sara", Form(byUsername = true, user = "sara").apply { login("4321") }.signedIn?.name)
        // Username mode checks the name too: the admin's PIN under the staff name is refused.
        assertNull(Form(byUsername = true, user = "Sara").apply { login(pin) }.signedIn)
    }

    @Test
    fun repeatedFailuresLockTheFormEvenForTheRightPin() {
        val form = Form()
        // LOGIN_TRIES wrong entries in a row push lockedUntil into the future.
        repeat(LOGIN_TRIES) { form.login("0000") }
        assertTrue(form.lockedUntil.value > System.currentTimeMillis())
        assertTrue(form.error.value.startsWith("Too many wrong tries"))
        // While locked, even the right admin PIN is refused.
        form.login(pin)
        assertNull(form.signedIn)
        // Once the lock has run out the right PIN works again.
        form.lockedUntil.value = System.currentTimeMillis() - 1
        form.login(pin)
        assertEquals("Admin", form.signedIn?.role)
    }

    @Test
    fun unknownEmailGoesOnlineOnlyWhenAsked() {
        // The username field holds an email that matches no local profile.
        val form = Form(byUsername = true, user = "someone@else.example")
        // With onlineCheck off, the unknown email fails locally: failed goes to 1 and the online
        // callback is not called.
        form.login("whatever1")
        assertFalse(form.online)
        assertEquals(1, form.failed.value)
        form.onlineCheck.value = true
        // With onlineCheck on, the online callback runs and failed stays at 1, so the online path
        // does not add a local failure.
        form.login("whatever1")
        assertTrue(form.online)
        assertEquals(1, form.failed.value)
    }

    @Test
    fun managerPromptStopsAfterTooManyWrongTries() = runBlocking {
        val checking = mutableStateOf(false)
        val failed = mutableStateOf(0)
        val error = mutableStateOf("")
        val input = mutableStateOf("")
        var approved = 0
        // Each submit waits, through coroutineScope, for any work that submitManagerAuthorization
        // starts.
        suspend fun submit(typed: String) = coroutineScope {
            input.value = typed
            // "too many" is the lockout message and "wrong" the wrong-entry message, as the
            // asserts below show.
            submitManagerAuthorization("too many", this, checking, failed, error, input, { approved++ }, "wrong")
        }
        submit("9999")
        assertEquals("wrong", error.value)
        // Staff PINs do not approve; only the admin password or PIN does.
        AuthManager.addStaffUser("Omar", "Cashier", "1357")
        submit("1357")
        assertEquals(0, approved)
        // After MANAGER_TRIES more wrong entries, on top of the earlier ones, the prompt shows the
        // lockout message.
        repeat(MANAGER_TRIES) { submit("9999") }
        assertEquals("too many", error.value)
        // Once locked, even the admin PIN is not approved.
        submit(pin)
        assertEquals(0, approved)
    }

    @Test
    fun managerPromptApprovesTheAdminPin() = runBlocking {
        var approved = 0
        coroutineScope {
            // Fresh states, with the input already holding the admin PIN, give exactly one
            // approval.
            submitManagerAuthorization("too many", this, mutableStateOf(false), mutableStateOf(0), mutableStateOf(""),
                mutableStateOf(pin), { approved++ }, "wrong")
        }
        assertEquals(1, approved)
    }
}
