/*
 * Drives the library screen in Robolectric and Compose. It starts from an empty library and writes
 * two documents and one reading position straight into the app's database. It then waits for the
 * list to show them and checks each row's label and that the more recently opened book is drawn
 * higher. Last, it checks that both the account button and a book row navigate away from the
 * library, with a back press in between.
 */
package io.github.lanleno.reader.library

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import io.github.lanleno.reader.ReaderApp
import io.github.lanleno.reader.data.db.DocumentEntity
import io.github.lanleno.reader.data.db.PositionEntity
import io.github.lanleno.reader.readerComposeRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryTest {
    @get:Rule
    val rule = readerComposeRule()

    /**
     * No node showing "Library" is taken as having left the library screen; the 5 s bound makes a
     * navigation that never happens fail instead of hang.
     */
    private fun waitUntilLibraryIsGone() =
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Library").fetchSemanticsNodes().isEmpty() }

    @Test
    fun libraryListsBooksRecentFirstWithProgressAndOpensThem() {
        rule.onNodeWithText("No books yet. Add a PDF or EPUB.").assertIsDisplayed()
        // The database is reached through the running app's graph, so the rows land where the
        // screen reads from, with no import step.
        val db = (rule.activity.application as ReaderApp).graph.database
        runBlocking {
            // "b" gets lastOpenedAt 2 against "a"'s 1, which is what makes it the recent one; the
            // paths name files that are not there, so the rows must render from the stored
            // entities alone.
            db.documents().put(DocumentEntity("a", "Older Book", "/gone.pdf", 1, 10, lastOpenedAt = 1, format = "PDF"))
            db.documents().put(DocumentEntity("b", "Newer Book", "/gone.epub", 1, 2, lastOpenedAt = 2, format = "EPUB"))
            // Only "a" gets a position, page index 2 of 10, which the row shows 1-based as "Page 3
            // of 10"; "b" has none.
            db.positions().put(PositionEntity("a", 2, 0f, 0f, 1f, 10, 1, "device", 1, false))
        }
        // The inserts happen outside Compose, so the test waits for the list to pick them up
        // before asserting.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Older Book").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("PDF · Page 3 of 10").assertIsDisplayed()
        rule.onNodeWithText("EPUB").assertIsDisplayed() // unread: no progress
        val top = { title: String -> rule.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.top }
        // A smaller top in root coordinates means drawn higher, so "Newer Book" must come first.
        assertTrue(top("Newer Book") < top("Older Book"))

        rule.onNodeWithContentDescription("Account").performClick()
        waitUntilLibraryIsGone()
        // Back is dispatched on the UI thread to return from the account screen before a book is
        // opened.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Older Book").performClick()
        waitUntilLibraryIsGone()
    }
}
