/*
 * Runs the whole app in Robolectric and drives the reader screen for imported PDFs. The tests open
 * books from the library, scroll, pinch, jump, switch modes and leave. They then read the stored
 * position, document row or telemetry counts straight from the app graph to check what was kept.
 * Shared helpers wrap the common steps: open waits for a page's content description and leave
 * waits for the library title, and most waits poll with a 15 s bound. ReaderRemoteNoticeTest
 * serves sync pulls from a local HTTP server, so the test controls when another device's position
 * arrives.
 */
package io.github.lanleno.reader.reader

import android.content.Context
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import io.github.lanleno.reader.AppGraph
import io.github.lanleno.reader.MainActivity
import io.github.lanleno.reader.ReaderApp
import io.github.lanleno.reader.TestBooks
import io.github.lanleno.reader.data.db.DocumentEntity
import io.github.lanleno.reader.emptyReaderComposeRule
import io.github.lanleno.reader.model.ReadingPosition
import io.github.lanleno.reader.model.Stamp
import io.github.lanleno.reader.readerComposeRule
import io.github.lanleno.reader.sync.HttpSyncApi
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A getter, so each use goes through the current application and, via app.graph, picks up a graph
 * a test has replaced.
 */
private val app get() = ApplicationProvider.getApplicationContext<ReaderApp>()

/**
 * Writes a generated PDF with the given page count into the cache directory and imports it through
 * the app's document repository; tests use the result's id.
 */
private fun importPdf(title: String, pages: Int) = runBlocking {
    app.graph.documents.import(Uri.fromFile(TestBooks.write(app.cacheDir, "$title.pdf", TestBooks.pdf(pages))))
}

/**
 * Reads the saved position straight from the graph; null until something is stored.
 */
private fun stored(id: String) = runBlocking { app.graph.positions.load(id) }

private fun ComposeTestRule.waitForText(text: String) =
    waitUntil(15_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/** Opens [title] from the library and waits until [page] (1-based) is shown. */
private fun ComposeTestRule.open(title: String, page: Int = 1) {
    waitForText(title)
    onNodeWithText(title).performClick()
    // Content descriptions are 1-based, so "Page 4" is stored index 3.
    waitUntil(15_000) { onAllNodesWithContentDescription("Page $page").fetchSemanticsNodes().isNotEmpty() }
    waitForIdle()
}

/** A tap in the middle of the page, which shows or hides the controls. */
private fun ComposeTestRule.tapPage() = onRoot().performTouchInput { click(center) }

/**
 * Leaving is what triggers the final save, so tests poll for stored positions only after this.
 */
private fun ComposeTestRule.leave() {
    onNodeWithContentDescription("Back").performClick()
    waitForText("Library")
}

@RunWith(RobolectricTestRunner::class)
class ReaderScreenTest {
    @get:Rule
    val rule = readerComposeRule()

    @Test
    fun scrolledZoomedPlaceIsKeptAndResumed() {
        val doc = importPdf("Scroll Book", 10)
        rule.open("Scroll Book")
        rule.onNodeWithText("Scroll Book").assertIsDisplayed() // the top bar
        // Index 3 is the fourth page, which is why the reopen below expects "Page 4".
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(3)
        rule.onNode(hasScrollToIndexAction()).performTouchInput {
            // The two pointers move apart from 20 px to 80 px either side of the centre, a
            // pinch-out that zooms in.
            pinch(center - Offset(20f, 0f), center - Offset(80f, 0f), center + Offset(20f, 0f), center + Offset(80f, 0f))
        }
        rule.waitForIdle()
        // After zooming, a node with a horizontal scroll range exists, and swiping left moves the
        // view across so the stored horizontal offset is above 0.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.HorizontalScrollAxisRange)).performTouchInput { swipeLeft() }
        rule.leave()
        // The save comes after leaving, so each poll lets Compose go idle before reading the store
        // again.
        rule.waitUntil(15_000) { rule.waitForIdle(); stored(doc.id) != null }
        val saved = stored(doc.id)!!
        assertEquals(3, saved.pageIndex)
        assertTrue("zoom ${saved.zoom}", saved.zoom > 1f)
        assertTrue("across ${saved.horizontalOffset}", saved.horizontalOffset > 0f)

        // Read before reopening, so the check is that this one reopen adds exactly one local
        // restore.
        val resumed = app.graph.telemetry.counts().getValue("RESTORED_LOCAL")
        rule.open("Scroll Book", page = 4)
        rule.waitForText("Resumed at page 4")
        rule.onNodeWithContentDescription("Page 4").assertIsDisplayed()
        assertEquals(resumed + 1, app.graph.telemetry.counts().getValue("RESTORED_LOCAL"))
    }

    @Test
    fun goToPageThenRestart() {
        val doc = importPdf("Jump Book", 10)
        rule.open("Jump Book")
        rule.tapPage() // shows the controls
        // The slider takes a page index: 6 is shown as "Page 7 of 10".
        rule.onNodeWithContentDescription("Go to page").performSemanticsAction(SemanticsActions.SetProgress) { it(6f) }
        rule.onNodeWithText("Page 7 of 10").assertIsDisplayed()
        rule.onNodeWithContentDescription("Page 7").assertIsDisplayed()

        rule.onNodeWithText("Restart").performClick()
        rule.onNodeWithContentDescription("Page 1").assertIsDisplayed()
        rule.onNodeWithText("Page 1 of 10").assertIsDisplayed()
        rule.waitUntil(15_000) { rule.waitForIdle(); stored(doc.id)?.pageIndex == 0 } // written at once, not debounced
    }

    @Test
    fun textModeIsRememberedForTheBook() {
        val doc = importPdf("Mode Book", 3)
        rule.open("Mode Book")
        rule.tapPage()
        rule.onNodeWithText("Text").performClick()
        rule.onNodeWithText("Sepia").assertIsDisplayed() // the text controls
        rule.leave()

        rule.onNodeWithText("Mode Book").performClick()
        rule.waitForText("Mode Book")
        // The controls may be hidden when the text view comes up, so each poll that finds no
        // "Sepia" taps the page to show them.
        rule.waitUntil(15_000) { // the text view shows the controls once it is up
            val shown = rule.onAllNodesWithText("Sepia").fetchSemanticsNodes().isNotEmpty()
            if (!shown) rule.tapPage()
            shown
        }
        rule.onNodeWithText("Text").assertIsSelected()
        rule.onNodeWithText("Pages").performClick()
        rule.onNodeWithContentDescription("Page 1").assertIsDisplayed()
        // The mode is stored on the document row itself, as "PAGES".
        rule.waitUntil(15_000) { rule.waitForIdle(); runBlocking { app.graph.documents.get(doc.id)?.readingMode } == "PAGES" }
    }

    @Test
    fun aFileThatIsNotAPdfShowsWhyItFailed() {
        // Plain text bytes under a .pdf name; the row is inserted directly rather than imported.
        val file = TestBooks.write(app.filesDir, "fake.pdf", "not a pdf at all".toByteArray())
        runBlocking { app.graph.database.documents().put(DocumentEntity("fake", "Fake Book", file.path, 16, 1, 1)) }
        // Opening the file here captures the exception message PdfDocument gives, which the screen
        // must then show as it is.
        val message = runCatching { runBlocking { PdfDocument.open(file) } }.exceptionOrNull()!!.message!!
        rule.waitForText("Fake Book")
        rule.onNodeWithText("Fake Book").performClick()
        rule.waitForText(message)
    }
}

/** A newer position from another device, arriving after the reader scrolled, is offered and gone to. */
@RunWith(RobolectricTestRunner::class)
class ReaderRemoteNoticeTest {
    @get:Rule
    val rule = emptyReaderComposeRule()

    @Test
    fun otherDevicePositionIsOfferedAndJumpedTo() {
        // The server answers the position pull only when the test lets it; everything else is 503.
        val answer = CompletableFuture<String>()
        // Port 0 lets the system choose a free port, read back from server.address when the URL is
        // stored.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = if (ex.requestMethod == "GET" && ex.requestURI.path.startsWith("/v1/reading-positions/")) {
                    // The handler blocks up to 20 s for the test to complete the future; a timeout
                    // yields null and so a 503.
                    runCatching { answer.get(20, TimeUnit.SECONDS) }.getOrNull()
                } else null
                // A length of -1 sends the headers with no body.
                ex.sendResponseHeaders(if (body == null) 503 else 200, body?.length?.toLong() ?: -1)
                ex.responseBody.use { out -> body?.let { out.write(it.toByteArray()) } }
            }
            // A cached pool lets other requests be answered while one pull is blocked.
            executor = java.util.concurrent.Executors.newCachedThreadPool()
            start()
        }
        try {
            // commit() writes at once, so the AppGraph built next reads the server URL and the
            // token.
            app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("syncBaseUrl", "http://127.0.0.1:${server.address.port}").commit()
            app.getSharedPreferences("account", Context.MODE_PRIVATE).edit().putString("token", "t").commit()
            // The graph is rebuilt after the settings are written, so it is built with the local
            // server's URL and the token.
            app.graph = AppGraph(app)
            val doc = importPdf("Shared Book", 10)
            // Index 1 is saved locally, so the book opens at page 2.
            runBlocking { app.graph.positions.saveLocal(ReadingPosition(doc.id, 1, 0f, pageCount = 10, stamp = Stamp(0, ""))) }
            ActivityScenario.launch(MainActivity::class.java).use {
                rule.open("Shared Book", page = 2)
                rule.waitForText("Resumed at page 2")
                // Scrolling before releasing the pull makes the remote answer arrive after the
                // user moved.
                rule.onNode(hasScrollToIndexAction()).performScrollToIndex(4)
                // Stamped a minute after the current time so it is the newer position; index 7 is
                // shown as page 8.
                val remote = ReadingPosition(doc.id, 7, 0f, pageCount = 10, stamp = Stamp(System.currentTimeMillis() + 60_000, "other"))
                answer.complete(HttpSyncApi.toJson(remote).toString())
                rule.waitForText("Your other device is at page 8")
                rule.onNodeWithText("Go").performClick()
                rule.onNodeWithContentDescription("Page 8").assertIsDisplayed()
                // After Go, the stored position is index 7 but carries this device's id, not
                // "other".
                rule.waitUntil(15_000) { rule.waitForIdle(); stored(doc.id)?.let { it.pageIndex == 7 && it.stamp.deviceId != "other" } == true }
            }
        } finally {
            // Stops the server even when the test fails.
            server.stop(0)
        }
    }
}
