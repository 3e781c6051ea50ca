@file:OptIn(ExperimentalTestApi::class)

package io.github.lanleno.reader.library

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import io.github.lanleno.reader.MainActivity
import io.github.lanleno.reader.ReaderApp
import io.github.lanleno.reader.TestBooks
import io.github.lanleno.reader.data.db.DocumentEntity
import io.github.lanleno.reader.data.db.PositionEntity
import java.io.ByteArrayInputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

private val app get() = ApplicationProvider.getApplicationContext<ReaderApp>()

private fun stored() = runBlocking { app.graph.documents.all() }

/** Waits until a book titled [title] is stored and the reader shows it in place of the library. */
private fun ComposeTestRule.waitUntilOpened(title: String) {
    waitUntil(15_000) { stored().any { it.title == title } }
    waitUntil(15_000) {
        onAllNodesWithText("Library").fetchSemanticsNodes().isEmpty() &&
            onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty()
    }
}

/**
 * By default the test's composition resumes a coroutine on whichever thread finished its
 * withContext(Dispatchers.IO), so importAndOpen would navigate and toast off the main thread as
 * it never does in the app. A StandardTestDispatcher queues those resumptions for the test thread.
 */
private fun confinedToTestThread() = StandardTestDispatcher()

private fun viewIntent(name: String, bytes: ByteArray) =
    Intent(Intent.ACTION_VIEW, Uri.fromFile(TestBooks.write(app.cacheDir, name, bytes)))

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>(confinedToTestThread())

    private fun deliverNewIntent(intent: Intent) = rule.runOnUiThread {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(rule.activity, intent)
    }

    @Test
    fun libraryListsBooksRecentFirstWithProgressAndOpensThem() {
        rule.onNodeWithText("No books yet. Add a PDF or EPUB.").assertIsDisplayed()
        val db = app.graph.database
        runBlocking {
            db.documents().put(DocumentEntity("a", "Older Book", "/gone.pdf", 1, 10, lastOpenedAt = 1, format = "PDF"))
            db.documents().put(DocumentEntity("b", "Newer Book", "/gone.epub", 1, 2, lastOpenedAt = 2, format = "EPUB"))
            db.positions().put(PositionEntity("a", 2, 0f, 0f, 1f, 10, 1, "device", 1, false))
        }
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Older Book").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("PDF · Page 3 of 10").assertIsDisplayed()
        rule.onNodeWithText("EPUB").assertIsDisplayed() // unread: no progress
        val top = { title: String -> rule.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top }
        assertTrue(top("Newer Book") < top("Older Book"))

        rule.onNodeWithContentDescription("Account").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Library").fetchSemanticsNodes().isEmpty() }
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Older Book").performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Library").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun pickedBookIsImportedAndOpened() {
        rule.onNodeWithContentDescription("Add book").performClick()
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        assertEquals(listOf("application/pdf", "application/epub+zip"), request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
        val picked = Uri.parse("content://com.example.documents/document/Picked.pdf")
        shadowOf(rule.activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(TestBooks.pdf(2)))
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(picked))
        rule.waitUntilOpened("Picked")
        assertEquals(listOf("PDF", "2"), stored().single().let { listOf(it.format, "${it.pageCount}") })
    }

    @Test
    fun viewIntentWhileRunningImportsAndOpens() {
        deliverNewIntent(viewIntent("sent.epub", TestBooks.epub("Sent Along")))
        rule.waitUntilOpened("Sent Along")
    }

    @Test
    fun unsupportedFileShowsToastAndStoresNothing() {
        deliverNewIntent(viewIntent("notes.txt", "plain text".toByteArray()))
        rule.waitUntil(5_000) { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Only PDF and EPUB books can be opened", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Any>(), stored())
        assertEquals(0, File(app.filesDir, "books").listFiles()?.size ?: 0)
        rule.onNodeWithText("Library").assertIsDisplayed()
    }
}

@RunWith(RobolectricTestRunner::class)
class ColdStartViewIntentTest {
    @get:Rule
    val rule = createEmptyComposeRule(confinedToTestThread())

    @Test
    fun viewIntentOnColdStartImportsAndOpens() {
        val intent = viewIntent("Cold Start.pdf", TestBooks.pdf(3)).setClass(app, MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(intent).use { rule.waitUntilOpened("Cold Start") }
    }
}
