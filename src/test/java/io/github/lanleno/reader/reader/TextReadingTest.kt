package io.github.lanleno.reader.reader

import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.test.core.app.ApplicationProvider
import io.github.lanleno.reader.AppGraph
import io.github.lanleno.reader.ReaderApp
import io.github.lanleno.reader.TestBooks
import io.github.lanleno.reader.readerComposeRule
import io.github.lanleno.reader.data.db.DocumentEntity
import io.github.lanleno.reader.model.ReadingPosition
import io.github.lanleno.reader.text.EpubBook
import io.github.lanleno.reader.text.TextFlow
import io.github.lanleno.reader.text.TextTheme
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

private val app get() = ApplicationProvider.getApplicationContext<ReaderApp>()

private fun import(name: String, bytes: ByteArray) = runBlocking {
    app.graph.documents.import(Uri.fromFile(TestBooks.write(app.cacheDir, name, bytes)))
}

private fun stored(id: String) = runBlocking { app.graph.positions.load(id) }

/** Waits until the stored position of [id] is [expected] (the last save is flushed on leaving), and returns it. */
private fun ComposeTestRule.saved(id: String, expected: (ReadingPosition) -> Boolean): ReadingPosition {
    runCatching { waitUntil(15_000) { waitForIdle(); stored(id)?.let(expected) == true } }
    val position = stored(id)
    assertTrue("stored $position", position != null && expected(position))
    return position!!
}

/** The controls' "Page n of N" label, as (n, N), or null while the controls are hidden. */
private fun ComposeTestRule.pageLabel(): Pair<Int, Int>? =
    onAllNodesWithText("Page ", substring = true).fetchSemanticsNodes()
        .flatMap { it.config.getOrElse(SemanticsProperties.Text) { emptyList() } }
        .firstNotNullOfOrNull { Regex("""Page (\d+) of (\d+)""").matchEntire(it.text) }
        ?.let { it.groupValues[1].toInt() to it.groupValues[2].toInt() }

private fun ComposeTestRule.displayed(text: String) =
    runCatching { onNodeWithText(text, substring = true).assertIsDisplayed() }.isSuccess

/** Opens [title] from the library. */
private fun ComposeTestRule.open(title: String) {
    waitUntil(15_000) { onAllNodesWithText(title).fetchSemanticsNodes().isNotEmpty() }
    onNodeWithText(title).performClick()
    waitUntil(15_000) { onAllNodesWithText("Library").fetchSemanticsNodes().isEmpty() }
}

private fun ComposeTestRule.leave() {
    onNodeWithContentDescription("Back").performClick()
    waitUntil(15_000) { onAllNodesWithText("Library").fetchSemanticsNodes().isNotEmpty() }
}

/** A tap in the middle third of the page, high enough to miss the controls: shows or hides them. */
private fun ComposeTestRule.tapMenu() = onRoot().performTouchInput { click(Offset(centerX, height * 0.3f)) }

private fun ComposeTestRule.tapForward() = onRoot().performTouchInput { click(Offset(width * 0.9f, height * 0.3f)) }

/** Shows the controls and waits until their (page, count) is [ready], returning it. */
private fun ComposeTestRule.controls(ready: (page: Int, count: Int) -> Boolean = { _, count -> count >= 1 }): Pair<Int, Int> {
    var label: Pair<Int, Int>? = null
    waitUntil(15_000) {
        if (pageLabel() == null) tapMenu()
        waitForIdle()
        label = pageLabel()?.takeIf { (page, count) -> ready(page, count) }
        label != null
    }
    return label!!
}

private fun ComposeTestRule.choose(vararg labels: String) = labels.forEach {
    onNodeWithText(it).performClick()
    waitForIdle()
}

/** The reader screen in text mode: paged and continuous, EPUB and PDF. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextReadingTest {
    @get:Rule
    val rule = readerComposeRule()

    private fun blocks(doc: DocumentEntity) = EpubBook.open(File(doc.localPath)).use { it.chapters.flatten().map { b -> b.text } }

    @Test
    fun epubTurnsPagesReopensThereAndKeepsThePlaceInContinuousFlow() {
        val doc = import("paged.epub", TestBooks.epub("Paged Book", filler = 6))
        rule.open("Paged Book")
        // Chapter one alone fills several screen pages, so the count is the layout's, not the book's 2.
        val (_, count) = rule.controls { _, n -> n >= 4 }
        assertEquals(1 to count, rule.pageLabel())
        rule.tapMenu()
        rule.tapForward()
        rule.waitForIdle()
        assertEquals(2 to count, rule.controls())
        rule.leave()
        val saved = rule.saved(doc.id) { it.pageIndex == 0 && it.pageOffset > 0f } // still chapter one, part way in

        rule.open("Paged Book")
        rule.waitUntil(15_000) { rule.displayed("Resumed at page 1") }
        assertEquals(2 to count, rule.controls())
        // Continuous flow opens at the block page 2 begins with.
        rule.choose("Continuous")
        val (block, _) = EpubBook.open(File(doc.localPath)).use { it.positions.toFlat(saved.pageIndex, saved.pageOffset) }
        val texts = blocks(doc)
        rule.waitUntil(15_000) { rule.displayed(texts[block].take(20)) }
        texts[block - 1].takeIf { it.isNotEmpty() }?.let { assertFalse(rule.displayed(it.take(20))) }
    }

    @Test
    fun pdfTextPagesShowATextlessPageAsItsImage() {
        // Page 2 has no text; OCR can't run here, so it must become a page of its own, as a picture.
        val doc = import("blank.pdf", TestBooks.pdf(4) { if (it == 1) "" else "Page ${it + 1} of the test book." })
        rule.open("blank")
        rule.controls()
        rule.choose("Text")
        // Pages 3 and 4 are short and share a screen page: 3 screen pages for 4 PDF pages.
        rule.waitUntil(15_000) { rule.pageLabel() == (1 to 3) }
        rule.tapMenu()
        rule.tapForward()
        rule.waitForIdle()
        assertEquals(2 to 3, rule.controls())
        rule.leave()
        rule.saved(doc.id) { it.pageIndex == 1 }
    }

    @Test
    fun pdfTextPagesKeepTheStoredPlaceWhenTheTextScaleChanges() {
        val doc = import("scale.pdf", TestBooks.pdf(5) { "Page ${it + 1} of the test book, told at some length. ".repeat(30) })
        rule.open("scale")
        rule.controls()
        rule.onNodeWithContentDescription("Go to page").performSemanticsAction(SemanticsActions.SetProgress) { it(2f) }
        rule.choose("Text")
        // The label counts the PDF's 5 pages until the text is laid out. Text is extracted from
        // page 3 outwards, and until pages 1 and 2 are in, the laid-out run starts at page 3, shown
        // as screen page 1. A later screen page means the whole book is laid out, so its count no
        // longer grows and each change below comes from a scale change.
        val (_, count) = rule.controls { page, n -> n > 5 && page > 1 }
        // Each re-measure shows a page without reporting it, so the stored place stays.
        repeat(2) {
            rule.choose("A+")
            val (_, larger) = rule.controls { _, n -> n > count }
            rule.choose("A-")
            rule.controls { _, n -> n < larger }
        }
        rule.leave()
        rule.saved(doc.id) { it.pageIndex == 2 && it.pageOffset == 0f }
    }

    @Test
    fun epubScrollsContinuouslyAndReadingPrefsStay() {
        val doc = import("scroll.epub", TestBooks.epub("Scroll Book", filler = 6))
        val texts = blocks(doc)
        rule.open("Scroll Book")
        rule.controls()
        rule.choose("Continuous", "Dark", "A-", "A-", "A-", "A-")
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(6)
        rule.waitForIdle()
        rule.leave()
        rule.saved(doc.id) { it.pageIndex == 0 && it.pageOffset == 6 / 10f } // block 6 of chapter one's 10

        val prefs = AppGraph(app).readingPrefs
        assertEquals(TextTheme.DARK, prefs.theme.value)
        assertEquals(TextFlow.CONTINUOUS, prefs.flow.value)
        assertEquals(ReaderController.MIN_TEXT_SCALE, prefs.textScale) // four steps down stop at the floor
        rule.open("Scroll Book")
        rule.waitUntil(15_000) { rule.displayed(texts[6].take(20)) }
        assertFalse(rule.displayed(texts[5].take(20)))
        rule.controls()
        rule.onNodeWithText("Dark").assertIsSelected()
        rule.onNodeWithText("Continuous").assertIsSelected()
    }

    @Test
    fun pdfTextScrollsPageByPageAndReopensThere() {
        // Only page 6 has text; the others show as their rendered images, a screen tall each.
        val doc = import("long.pdf", TestBooks.pdf(8) { if (it == 5) "Page 6 of the test book." else "" })
        rule.open("long")
        rule.controls()
        rule.choose("Text", "Continuous")
        rule.onNode(hasScrollToIndexAction()).performScrollToIndex(5)
        rule.waitUntil(15_000) { rule.displayed("Page 6 of the test book.") }
        rule.leave()
        rule.saved(doc.id) { it.pageIndex == 5 }

        rule.open("long")
        rule.waitUntil(15_000) { rule.displayed("Page 6 of the test book.") }
    }
}
