/*
 * Test kit for the account and sync tests: starts the server stand-in (stubs/server) for one test,
 * points the app at it the way a user's settings would (prefs "settings", then a new AppGraph),
 * reads the codes it "mails" from its log, and opens the account screen from the library.
 */
package io.github.lanleno.reader.account

import android.content.Context
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.rules.ActivityScenarioRule
import io.github.lanleno.reader.AppGraph
import io.github.lanleno.reader.MainActivity
import io.github.lanleno.reader.ReaderApp
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.createTempDirectory
import org.junit.rules.ExternalResource
import stubserver.ReaderServer

/** The server stand-in for one test; [start] it, and it stops after the test. */
class StandInServerRule : ExternalResource() {
    private val mails = CopyOnWriteArrayList<String>()
    private var server: ReaderServer? = null

    val baseUrl: String get() = server!!.baseUrl

    /** Starts the server and rebuilds the app's graph on it; [webClientId] is Google's setting. */
    fun start(
        google: Boolean = true,
        emailCodes: Boolean = true,
        webClientId: String = "web-client-id",
        storageLimitBytes: Long = Long.MAX_VALUE,
    ) {
        server = ReaderServer(
            dataDir = createTempDirectory("reader-server").toFile(),
            google = google,
            emailCodes = emailCodes,
            storageLimitBytes = storageLimitBytes,
            log = { mails += it },
        ).start()
        val app = ApplicationProvider.getApplicationContext<ReaderApp>()
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("syncBaseUrl", baseUrl)
            .putString("googleWebClientId", webClientId)
            .commit()
        app.graph = AppGraph(app)
    }

    /** The latest mail to [email], e.g. "mail to a@b.c: your Reader code is 123456 (confirm)". */
    fun lastMail(email: String): String? = mails.lastOrNull { it.startsWith("mail to $email:") }

    /** The code in the latest mail to [email]. */
    fun code(email: String): String = Regex("""\b\d{6}\b""").find(lastMail(email)!!)!!.value

    fun stop() {
        server?.stop()
    }

    override fun after() = stop()
}

/** Restarts MainActivity on the current graph and opens the account screen from the library. */
fun AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>.openAccount() {
    activityRule.scenario.recreate()
    onNodeWithContentDescription("Account", substring = true).performClick()
    waitUntil(5_000) { onAllNodesWithText("Library").fetchSemanticsNodes().isEmpty() }
}
