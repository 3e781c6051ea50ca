/*
 * Tests three parts of the reader view: LazyListState.fractionIn, decodeScaled's bitmap sizing,
 * and the path of a page with no text through an Ocr into TextDocument and TextPage. The Compose
 * tests set their content on a MainActivity they launch themselves and use the rule only to wait
 * for idle and to find nodes. The two Ocr tests open a one-page PDF written with empty page text,
 * so the only words that can appear are the ones their Ocr object returns.
 */
package io.github.lanleno.reader.reader

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Modifier
import androidx.activity.compose.setContent
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import io.github.lanleno.reader.MainActivity
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import io.github.lanleno.reader.TestBooks
import io.github.lanleno.reader.emptyReaderComposeRule
import io.github.lanleno.reader.text.Line
import io.github.lanleno.reader.text.Ocr
import io.github.lanleno.reader.text.Span
import io.github.lanleno.reader.text.TextDocument
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** fractionIn at and past the visible items, decodeScaled's sizing, and a scanned PDF page. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextViewRulesTest {
    /**
     * The tests launch and fill the activity themselves, so this rule is used only for runOnIdle
     * and node lookups.
     */
    @get:Rule
    val rule = emptyReaderComposeRule()

    @Test
    fun fractionInCountsThePartScrolledPastAndClampsAtTheEdges() {
        // Created outside the composition so the test can scroll the list and read its layoutInfo
        // after it is laid out.
        val list = LazyListState()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity {
                it.setContent {
                    // A 150dp viewport over 100dp rows shows one and a half rows, so after the
                    // scroll below, row 2 and part of row 3 are on screen.
                    LazyColumn(Modifier.height(150.dp), state = list) {
                        items(10) { Box(Modifier.height(100.dp)) }
                    }
                }
            }
            // visibleItemsInfo[0].size is in pixels, and every row has the same height, so a
            // quarter of it pushes row 2's top 25dp above the viewport. scrollToItem suspends,
            // hence runBlocking.
            rule.runOnIdle { runBlocking { list.scrollToItem(2, list.layoutInfo.visibleItemsInfo[0].size / 4) } }
            rule.runOnIdle {
                // Row 2 has 25 of its 100dp scrolled past, giving 0.25. The tolerance absorbs the
                // integer division of the pixel size.
                assertEquals(0.25f, list.fractionIn(2), 0.01f)
                assertEquals(1f, list.fractionIn(1)) // wholly above
                assertEquals(0f, list.fractionIn(3)) // on screen, not reached
                assertEquals(0f, list.fractionIn(9)) // below
            }
        }
    }

    @Test
    fun decodeScaledKeepsTheAspectRatioWithinTheWidth() {
        // Encodes a blank bitmap of the given size into real PNG bytes, so decodeScaled is given
        // encoded input, as in use.
        fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // 400x200 into a width of 30 scales by 30/400 = 0.075, and 200 × 0.075 = 15, so the 2:1
        // ratio is kept.
        val big = decodeScaled(png(400, 200), 30)!!
        assertEquals(30 to 15, big.width to big.height)
        val small = decodeScaled(png(40, 20), 100)!! // never scaled up
        assertEquals(40 to 20, small.width to small.height)
        // Both missing and undecodable bytes come back as null instead of throwing.
        assertNull(decodeScaled(null, 100))
        assertNull(decodeScaled("not an image".toByteArray(), 100))
    }

    @Test
    fun aPageReadByOcrIsLabelledScannedText() {
        // ML Kit can't run here; a stand-in engine reads the textless page.
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val file = TestBooks.write(app.cacheDir, "scan.pdf", TestBooks.pdf(1) { "" })
        val pdf = runBlocking { PdfDocument.open(file) }
        val ocr = object : Ocr {
            // By the Line constructor's order, this returns one span at x 72 to 300, y 100, size
            // 10.
            override suspend fun lines(page: Bitmap) = listOf(Line(listOf(Span("Read off the image.")), 72f, 300f, 100f, 10f))
        }
        // pdf::render gives TextDocument a way to draw the page for the Ocr, whose lines takes a
        // Bitmap.
        val text = TextDocument(file, File(app.cacheDir, "scan"), 1, pdf::render, ocr)
        // Reads page 0 through the Ocr on this thread before any content is set.
        runBlocking { text.page(0) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity {
                it.setContent { TextPage(text, pdf, 0, 300, bodyStyle(1f, Color.Black), ReaderColors(Color.White, Color.Black, Color.Gray)) }
            }
            // A page whose text came from the Ocr carries this label alongside the text itself.
            rule.onNodeWithText("Scanned text").assertIsDisplayed()
            rule.onNodeWithText("Read off the image.").assertIsDisplayed()
        }
    }

    @Test
    fun aScanWhoseSweepIsCancelledDuringOcrIsReadAgain() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val file = TestBooks.write(app.cacheDir, "swept.pdf", TestBooks.pdf(1) { "" })
        val pdf = runBlocking { PdfDocument.open(file) }
        // Completed by the first Ocr call, so the test knows that the first sweep has reached the
        // Ocr before turning the page.
        val reading = CompletableDeferred<Unit>()
        val ocr = object : Ocr {
            var calls = 0
            override suspend fun lines(page: Bitmap): List<Line> {
                // Only the first call takes this branch. awaitCancellation never returns normally,
                // so that call can end only by being cancelled.
                if (calls++ == 0) { reading.complete(Unit); awaitCancellation() }
                return listOf(Line(listOf(Span("Read off the image.")), 72f, 300f, 100f, 10f))
            }
        }
        val text = TextDocument(file, File(app.cacheDir, "swept"), 1, pdf::render, ocr)
        val page = runBlocking {
            text.prefetch(this, 0)
            reading.await()
            // A second prefetch of the same page while the first one is suspended inside the Ocr.
            text.prefetch(this, 0) // the page turned while the first sweep was reading the scan
            text.page(0)
        }
        // The page must hold exactly the line from the second Ocr call, so it was read again and
        // did not end up empty.
        assertEquals(listOf("Read off the image."), page.blocks.flatMap { block -> block.spans.map { it.text } })
    }
}
