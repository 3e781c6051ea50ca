/*
 * Tests SyncAccount's state rules directly against the server that StandInServerRule starts,
 * without any screen. The tests cover which sign-in errors reach the caller, codes that act only
 * for the purpose pending in the stage, and onUnauthorized clearing a session once with a notice.
 */
package io.github.lanleno.reader.account

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.github.lanleno.reader.account.SyncAccount.CodePurpose
import io.github.lanleno.reader.account.SyncAccount.Stage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules SyncAccount rests on, against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SyncAccountTest {
    @get:Rule
    val server = StandInServerRule()

    /**
     * A preferences file of its own, so the account's stored token here is separate from the app's
     * "account" preferences.
     */
    private val prefs = ApplicationProvider.getApplicationContext<Context>()
        .getSharedPreferences("account-test", Context.MODE_PRIVATE)

    /**
     * The default empty fallbackToken is what an account without a fallback token is given here.
     */
    private fun account(fallbackToken: String = "") = SyncAccount(AccountApi(server.baseUrl), prefs, fallbackToken)

    @Test
    fun signInErrorsOtherThanVerificationRequiredReachTheCaller() = runBlocking {
        server.start()
        val account = account()
        val e = runCatching { account.signIn("nobody@example.com", "password1") }.exceptionOrNull()
        assertEquals("invalid_credentials", (e as AccountException).code)
        assertEquals(Stage.SignedOut, account.stage.value)
    }

    @Test
    fun codesActOnlyForTheirOwnPendingPurpose() = runBlocking {
        server.start()
        val account = account()
        // Nothing is pending yet, so confirm must neither throw nor change the stage.
        account.confirm("123456") // nothing pending: nothing happens
        account.createAccount("pat@example.com", "password1")
        val confirmCode = server.code("pat@example.com")

        account.resendCode()
        assertTrue(server.code("pat@example.com") != confirmCode)
        assertTrue(server.lastMail("pat@example.com")!!.endsWith("(confirm)"))
        // The pending purpose is ConfirmEmail, so a reset is ignored even with a valid code, and
        // the stage stays as asserted next.
        account.resetPassword(server.code("pat@example.com"), "password2") // not a reset: ignored
        assertEquals(Stage.AwaitingCode("pat@example.com", CodePurpose.ConfirmEmail), account.stage.value)

        account.forgotPassword("pat@example.com")
        val first = server.code("pat@example.com")
        account.resendCode()
        val resetCode = server.code("pat@example.com")
        assertTrue(resetCode != first && server.lastMail("pat@example.com")!!.endsWith("(reset)"))
        // Now the pending purpose is ResetPassword, so confirm is ignored even with the current
        // code.
        account.confirm(resetCode) // not a confirmation: ignored
        assertEquals(Stage.AwaitingCode("pat@example.com", CodePurpose.ResetPassword), account.stage.value)
        account.resetPassword(resetCode, "password2")
        assertEquals(Stage.SignedIn("pat@example.com"), account.stage.value)
    }

    @Test
    fun onUnauthorizedActsOnceAndNotForTheFallbackToken() = runBlocking {
        server.start(emailCodes = false)
        val fallback = account(fallbackToken = "static-token")
        // An account holding only the fallback token has no session to end: no notice, and the
        // token is still returned.
        fallback.onUnauthorized()
        assertNull(fallback.notice.value)
        assertEquals("static-token", fallback.token())

        val account = account()
        account.createAccount("joe@example.com", "password1")
        account.onUnauthorized()
        assertTrue(account.notice.value!!.startsWith("You were signed out"))
        assertEquals(Stage.SignedOut, account.stage.value)
        assertNull(prefs.getString("token", null))
        account.dismissNotice()
        // A second call after the notice is dismissed finds no session left, so no new notice
        // appears.
        account.onUnauthorized()
        assertNull(account.notice.value)
    }
}
