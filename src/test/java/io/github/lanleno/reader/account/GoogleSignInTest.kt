/*
 * Presses "Continue with Google" on the account screen, with StandInCredentialManager shadowing
 * the credential service and set up per test. Each test chooses the device account that service
 * returns and the web client id the server reports. It then checks for a signed-in account, a
 * quiet cancel, or a message that Google is not set up.
 */
package io.github.lanleno.reader.account

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.github.lanleno.reader.readerComposeRule
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubcredentials.StandInCredentialManager

/** "Continue with Google" on the account screen, with the credential service stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInCredentialManager::class], qualifiers = "w411dp-h914dp")
class GoogleSignInTest {
    @get:Rule
    val server = StandInServerRule()

    @get:Rule
    val rule = readerComposeRule()

    /**
     * Returns a count rather than a Boolean, so tests can check exactly how many nodes hold a
     * text.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size

    private fun continueWithGoogle(deviceAccount: String?, webClientId: String = "web-client-id") {
        StandInCredentialManager.install(deviceAccount)
        server.start(google = true, webClientId = webClientId)
        rule.openAccount()
        rule.waitUntil(10_000) { shown("Continue with Google") > 0 }
        rule.onNodeWithText("Continue with Google").performClick()
    }

    @Test
    fun signsInTheDevicesGoogleAccount() {
        continueWithGoogle("reader@gmail.com")
        rule.waitUntil(10_000) { shown("Signed in as") > 0 }
        rule.onNodeWithText("reader@gmail.com").assertExists()
    }

    @Test
    fun aDismissedSheetShowsNothing() {
        // A null device account is the case the test name calls a dismissed sheet.
        continueWithGoogle(deviceAccount = null)
        rule.waitUntil(10_000) {
            // The button is enabled again once the request has ended.
            runCatching { rule.onNodeWithText("Continue with Google").assertIsEnabled() }.isSuccess
        }
        assertEquals(1, StandInCredentialManager.requests)
        // "Google" is matched as a substring, so a count of 1 means only the button's label and no
        // error text.
        assertEquals(1, shown("Google")) // only the button: no error text
        assertEquals(0, shown("Signed in as"))
    }

    @Test
    fun withoutAWebClientIdGoogleIsNotSetUp() {
        // An empty web client id in the settings must produce the not-set-up message.
        continueWithGoogle("reader@gmail.com", webClientId = "")
        rule.waitUntil(10_000) { shown("isn't set up in this build") > 0 }
    }
}
