/*
 * Drives the account screen against the server that StandInServerRule starts. It covers which
 * sign-in ways are offered, a session kept across a rebuilt graph, account creation with an
 * emailed code, password reset, sign-out, a session the server drops, and error text. Each test
 * calls open() first, which starts the server, rebuilds the app's graph on it and opens the
 * screen. Helpers then type, click and poll the semantics tree, and emailed codes are read back
 * from the server's mail log.
 */
package io.github.lanleno.reader.account

import android.content.Context
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import io.github.lanleno.reader.AppGraph
import io.github.lanleno.reader.ReaderApp
import io.github.lanleno.reader.readerComposeRule
import io.github.lanleno.reader.sync.HttpSyncApi
import io.github.lanleno.reader.sync.UnauthorizedException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp") // a phone tall enough for the whole form
class AccountScreenTest {
    @get:Rule
    val server = StandInServerRule()

    @get:Rule
    val rule = readerComposeRule()

    /**
     * A getter, so each use reads the application object as it is at that moment, including a
     * graph replaced by start() or by the test.
     */
    private val app get() = ApplicationProvider.getApplicationContext<ReaderApp>()
    /**
     * Built on each use, because baseUrl dereferences the rule's server with !! and so throws
     * until open() has started it.
     */
    private val api get() = AccountApi(server.baseUrl)

    /**
     * The server must run, and the graph must be rebuilt on it, before openAccount recreates the
     * activity; otherwise the screen would read the old settings.
     */
    private fun open(google: Boolean = true, emailCodes: Boolean = true) {
        server.start(google = google, emailCodes = emailCodes)
        rule.openAccount()
    }

    /**
     * Replacement, not appending: typing into a field twice, as with "New password", leaves only
     * the second text.
     */
    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    /**
     * Counts matches instead of asserting, so an absent text gives false rather than a failure;
     * substring lets "Signed in as" match the longer line that holds it.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * waitUntil throws once 10 seconds pass without the text, which fails the test.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { shown(text) }

    private fun signInWith(email: String, password: String) {
        type("Email", email)
        type("Password", password)
        click("Sign in")
    }

    /** An account whose address is already confirmed. */
    private fun confirmedAccount(email: String, password: String) = runBlocking {
        api.signUp(email, password)
        api.verify(email, server.code(email))
    }

    @Test
    fun offersTheSignInWaysTheServerHas() {
        open(google = true, emailCodes = true)
        waitFor("Forgot password?")
        rule.onNodeWithText("Continue with Google").assertIsDisplayed()
    }

    @Test
    fun signInSurvivesARestart() {
        open()
        confirmedAccount("ann@example.com", "password1")
        signInWith("Ann@Example.com ", "password1")
        waitFor("Signed in as")
        rule.onNodeWithText("ann@example.com").assertIsDisplayed()

        app.graph = AppGraph(app) // what a new process does: the session comes from storage
        rule.activityRule.scenario.recreate()
        rule.onNodeWithText("ann@example.com").assertIsDisplayed()
        // Back from the account screen returns to the library, whose account button reports the
        // signed-in state in its content description.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithContentDescription("Account (signed in)").assertIsDisplayed()
    }

    @Test
    fun createAccountConfirmsTheEmailedCode() {
        open()
        click("Don't have an account? Create one")
        type("Email", "new@example.com")
        type("Password", "password1")
        click("Create account")
        waitFor("We emailed a 6-digit code to new@example.com")

        // Back to the form; signing in before confirming returns to the code step.
        click("Back")
        signInWith("new@example.com", "password1")
        waitFor("Enter it to confirm your account.")

        // The code sent before the resend, kept so the test can check that the resend replaced it.
        val old = server.code("new@example.com")
        click("Resend code")
        // waitForIdle lets the click's coroutine run before each check; the loop ends once the log
        // holds a new code for this address.
        rule.waitUntil(10_000) { rule.waitForIdle(); server.code("new@example.com") != old }
        // After a resend the earlier code must be refused.
        type("6-digit code", old)
        click("Confirm")
        waitFor("That code isn't right")
        type("6-digit code", server.code("new@example.com"))
        click("Confirm")
        waitFor("Signed in as")
    }

    @Test
    fun withoutEmailedCodesCreateSignsInAtOnce() {
        open(google = false, emailCodes = false)
        waitFor("Don't have an account? Create one")
        // With both options off, the form offers neither password reset nor Google.
        assertTrue(!shown("Forgot password?") && !shown("Continue with Google"))
        click("Don't have an account? Create one")
        type("Email", "quick@example.com")
        type("Password", "password1")
        click("Create account")
        waitFor("Signed in as")
        // No code mail is logged when emailed codes are off.
        assertNull(server.lastMail("quick@example.com"))
    }

    @Test
    fun forgotPasswordSetsANewOneAndSignsIn() {
        open()
        confirmedAccount("sam@example.com", "password1")
        waitFor("Forgot password?")
        click("Forgot password?")
        type("Email", "sam@example.com")
        click("Send reset code")
        waitFor("Enter it with a new password.")
        type("6-digit code", server.code("sam@example.com"))
        // "short12" has 7 characters, one under the 8 the form asks for, so the button stays
        // disabled; "newpassword" has 11 and enables it.
        type("New password", "short12")
        rule.onNodeWithText("Set password and sign in").assertIsNotEnabled()
        type("New password", "newpassword")
        rule.onNodeWithText("Set password and sign in").assertIsEnabled().performClick()
        waitFor("Signed in as")
        // Throws, failing the test, unless the server took the new password.
        runBlocking { api.signIn("sam@example.com", "newpassword") }
    }

    @Test
    fun signOutRevokesTheTokenOnTheServer() {
        open(emailCodes = false)
        runBlocking { api.signUp("out@example.com", "password1") }
        signInWith("out@example.com", "password1")
        waitFor("Signed in as")
        // Kept before signing out, because the account forgets it at once.
        val token = app.graph.account.token()!!

        click("Sign out")
        waitFor("Sign in to sync")
        assertNull(app.graph.account.token())
        val sync = HttpSyncApi(server.baseUrl, token = { token })
        // Revocation on the server can land after the screen changes, so the test polls until the
        // old token is refused with UnauthorizedException.
        rule.waitUntil(10_000) {
            rule.waitForIdle()
            runBlocking { runCatching { sync.library() }.exceptionOrNull() is UnauthorizedException }
        }
    }

    @Test
    fun aTokenTheServerStopsAcceptingSignsOutWithANotice() {
        open()
        confirmedAccount("kim@example.com", "password1")
        signInWith("kim@example.com", "password1")
        waitFor("Signed in as")

        // Another device resets the password, which ends every other session.
        runBlocking {
            api.forgotPassword("kim@example.com")
            api.resetPassword("kim@example.com", server.code("kim@example.com"), "password2")
            // A sync with the token the reset invalidated is what makes the app notice and sign
            // out.
            app.graph.librarySync.sync()
        }
        waitFor("You were signed out")
        rule.onNodeWithText("Sign in").assertIsDisplayed()
        // The stored token is cleared from the "account" preferences too, not only from memory.
        assertNull(app.getSharedPreferences("account", Context.MODE_PRIVATE).getString("token", null))
        click("Dismiss")
        rule.waitUntil(5_000) { !shown("You were signed out") }
    }

    @Test
    fun formChecksAndServerErrorsShowAsText() {
        open()
        confirmedAccount("lee@example.com", "password1")
        // "lee" is not an email address, so the form rejects it before any request.
        signInWith("lee", "password1")
        waitFor("Enter your email address.")
        signInWith("lee@example.com", "")
        waitFor("Enter your password.")
        signInWith("lee@example.com", "wrong-password")
        waitFor("Wrong email or password.")

        click("Don't have an account? Create one")
        type("Password", "short")
        click("Create account")
        waitFor("Use at least 8 characters for the password.")

        // With the server stopped, the request fails and the screen shows the network message in
        // place of a server error.
        server.stop()
        click("Already have an account? Sign in")
        signInWith("lee@example.com", "password1")
        waitFor("Couldn't reach the server.")
    }
}
