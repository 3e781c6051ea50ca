package io.github.lanleno.reader.library

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import io.github.lanleno.reader.MainActivity
import io.github.lanleno.reader.ReaderApp
import io.github.lanleno.reader.TestBooks
import java.io.ByteArrayInputStream
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Importing through MainActivity, run as the app runs it. A compose test rule would run the
 * composition's coroutines on its own test dispatcher, which sends importAndOpen's return from
 * Dispatchers.IO to the wrong thread; so these tests launch the activity themselves, let the main
 * looper run and read the screen from the composition's semantics. Without the rule, Compose's
 * main dispatcher stays bound to the first test's frame clock in a JVM, so each job is a class of
 * its own (surefire gives each class a new JVM).
 */
@RunWith(RobolectricTestRunner::class)
abstract class ImportTest {
    protected val app = ApplicationProvider.getApplicationContext<ReaderApp>()
    protected lateinit var scenario: ActivityScenario<MainActivity>

    @After
    fun close() = scenario.close()

    protected fun launch(intent: Intent = Intent()) {
        scenario = ActivityScenario.launch(intent.setClass(app, MainActivity::class.java))
        idleUntil { shows("Library") || stored().isNotEmpty() }
    }

    protected fun stored() = runBlocking { app.graph.documents.all() }

    protected fun viewIntent(name: String, bytes: ByteArray) =
        Intent(Intent.ACTION_VIEW, Uri.fromFile(TestBooks.write(app.cacheDir, name, bytes)))

    /** Runs the main looper, frames included, until [done] holds. */
    protected fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(5)
        }
    }

    protected fun nodes(): List<SemanticsNode> {
        var nodes = emptyList<SemanticsNode>()
        scenario.onActivity {
            val content = it.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
            nodes = (content.getChildAt(0) as RootForTest).semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)
        }
        return nodes
    }

    protected fun shows(text: String) =
        nodes().any { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }

    /** Waits until a book titled [title] is stored and the reader shows it in place of the library. */
    protected fun waitUntilOpened(title: String) =
        idleUntil { stored().any { it.title == title } && !shows("Library") && shows(title) }
}

class PickedBookImportTest : ImportTest() {
    @Test
    fun pickedBookIsImportedAndOpened() {
        launch()
        val add = nodes().single { it.config.getOrNull(SemanticsProperties.ContentDescription) == listOf("Add book") }
        scenario.onActivity { add.config[SemanticsActions.OnClick].action!!() }
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            val request = shadow.nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
            assertEquals(listOf("application/pdf", "application/epub+zip"), request.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
            val picked = Uri.parse("content://com.example.documents/document/Picked.pdf")
            shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(TestBooks.pdf(2)))
            shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(picked))
        }
        waitUntilOpened("Picked")
        assertEquals(listOf("PDF", "2"), stored().single().let { listOf(it.format, "${it.pageCount}") })
    }
}

class ColdStartViewIntentImportTest : ImportTest() {
    @Test
    fun viewIntentOnColdStartImportsAndOpens() {
        launch(viewIntent("Cold Start.pdf", TestBooks.pdf(3)))
        waitUntilOpened("Cold Start")
    }
}

class RunningViewIntentImportTest : ImportTest() {
    @Test
    fun viewIntentWhileABookIsOpenImportsAndOpensTheNewBook() {
        launch(viewIntent("Atlas.pdf", TestBooks.pdf(5)))
        waitUntilOpened("Atlas")
        val intent = viewIntent("sent.epub", TestBooks.epub("Sent Along"))
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
        waitUntilOpened("Sent Along")
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        idleUntil { shows("Library") }
    }
}

class UnsupportedFileImportTest : ImportTest() {
    @Test
    fun unsupportedFileShowsToastAndStoresNothing() {
        launch(viewIntent("notes.txt", "plain text".toByteArray()))
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Only PDF and EPUB books can be opened", ShadowToast.getTextOfLatestToast())
        assertEquals(emptyList<Any>(), stored())
        assertEquals(0, File(app.filesDir, "books").listFiles()?.size ?: 0)
        assertEquals(true, shows("Library"))
    }
}
