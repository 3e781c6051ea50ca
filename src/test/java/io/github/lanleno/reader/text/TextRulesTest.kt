/*
 * Plain JUnit tests that compare whole expected Block lists and number pairs with equality. They
 * cover how positioned Lines become blocks, how blocks are cleaned and joined across page turns,
 * how EPUB chapter fractions map to flat block indexes, and which XHTML elements survive parsing.
 */
package io.github.lanleno.reader.text

import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules reflowed text rests on: Reflow, PageAssembly, EpubPositions and XhtmlBlocks. */
class TextRulesTest {
    /**
     * Takes y before x, but passes them to Line in its own order: x, endX, y, size. By default a
     * line spans the 72 to 540 margins at size 10.
     */
    private fun line(text: String, y: Float, x: Float = 72f, endX: Float = 540f, size: Float = 10f, bold: Boolean = false) =
        Line(listOf(Span(text, bold = bold)), x, endX, y, size)

    private fun para(text: String) = Block(Block.Kind.PARAGRAPH, listOf(Span(text)))

    @Test
    fun reflowJoinsWrappedLinesUnhyphenatesAndFindsHeadings() {
        // A narrow line near the top at y 40 is dropped. The size 16 line becomes a heading with
        // its double space collapsed. "para-" joins "graph" without the hyphen, while
        // "Devanagari-" keeps its hyphen before "Khand". A line ending at x 200 closes a
        // paragraph, and the x 90 line opens an indented one.
        val blocks = Reflow.blocks(
            listOf(
                line("7", 40f, x = 300f, endX = 306f), // a folio at the top
                line("Chapter  One", 80f, size = 16f),
                line("The first line of a para-", 110f),
                line("graph goes on, and  a Devanagari-", 122f),
                line("Khand word ends it.", 134f, endX = 200f),
                line("Another one begins indented", 146f, x = 90f),
                line("and runs on to the margin here", 158f),
                line("and stops.", 170f, endX = 150f),
            ),
        )
        assertEquals(
            listOf(
                Block(Block.Kind.HEADING, listOf(Span("Chapter One"))),
                para("The first line of a paragraph goes on, and a Devanagari- Khand word ends it."),
                para("Another one begins indented and runs on to the margin here and stops.").copy(indented = true),
            ),
            blocks,
        )
    }

    @Test
    fun pageAssemblyStripsRunningLinesAndRejoinsSplitParagraphs() {
        // Every page repeats the same title at y 30 and has its own folio at y 700, with the body
        // in between.
        fun page(folio: Int, body: String) = listOf(line("The Test Book", 30f), line(body, 100f), line("$folio", 700f))
        // Compared with pages 11 and 13, both the repeated title and the folio line of page 12 are
        // removed, leaving only the body.
        val stripped = PageAssembly.stripRunningLines(page(12, "Body of twelve."), listOf(page(11, "Eleven."), page(13, "Thirteen.")))
        assertEquals(listOf("Body of twelve."), stripped.map { it.text })

        // A paragraph runs from one page onto the next, hyphenated at the turn.
        val first = listOf(para("Done."), para("It carries the infor-"))
        // The first call's arguments are (previous, this page, next). Page one, with no previous
        // page, pulls the continuation from page two and removes the hyphen.
        val second = listOf(para("mation over the turn."), para("Then a new one."))
        assertEquals(
            listOf(para("Done."), para("It carries the information over the turn.")),
            PageAssembly.assemble(null, first, second),
        )
        // Page two, with page one before it, drops the block that page one already took.
        assertEquals(listOf(para("Then a new one.")), PageAssembly.assemble(first, second, null))
        // A lone continuing block can't be dropped, so it is marked as continuing instead.
        assertEquals(listOf(para("mation only.").copy(continuation = true)), PageAssembly.assemble(first, listOf(para("mation only.")), null))
    }

    @Test
    fun epubPositionsMapChapterFractionsToFlatBlocksAndBack() {
        // Chapter 0 holds flat blocks 0 to 3 and chapter 1 holds blocks 4 to 9.
        val positions = EpubPositions(listOf(4, 6))
        assertEquals(10, positions.totalBlocks)
        assertEquals(4, positions.chapterStart(1))
        // Half of chapter 1's 6 blocks is 3, and 4 + 3 = 7, so the result is block 7 at its start.
        assertEquals(7 to 0f, positions.toFlat(1, 0.5f))
        // Block 7 is 3 into chapter 1, and halfway through it gives (3 + 0.5) / 6.
        assertEquals(1 to 3.5f / 6, positions.fromFlat(7, 0.5f))
        val (block, within) = positions.fromFlat(7, 0.5f).let { (c, f) -> positions.toFlat(c, f) }
        assertEquals(7, block)
        assertEquals(0.5f, within, 1e-4f)
        // Out of range chapters, fractions and blocks clamp to the book.
        assertEquals(9 to 1f, positions.toFlat(5, 2f))
        assertEquals(0 to 0f, positions.toFlat(-1, -1f))
        // Block 99 clamps to 9, which is 5 blocks into chapter 1, so the fraction is 5/6.
        assertEquals(1 to 5f / 6, positions.fromFlat(99, 0f))
    }

    @Test
    fun xhtmlBecomesHeadingsStyledParagraphsAndResolvedImages() {
        // Title, style and script are dropped, runs of whitespace collapse, and i, em and b become
        // styled spans. The image src resolves against the chapter's folder, with %20 decoded and
        // the fragment removed, while the data: image is dropped. br becomes a newline, and the
        // whitespace-only paragraph disappears.
        val html = """<html><head><title>Skip me</title><style>p{}</style></head><body>
            <h2>Title <i>here</i></h2>
            <p>Some   <b>bold</b>
               and <em>it</em> text</p>
            <div><img src="../images/a%20b.png#x"/><img src="data:image/png;base64,AA=="/></div>
            <p>line<br/>  break</p><p>   </p><script>var x;</script></body></html>"""
        assertEquals(
            listOf(
                Block(Block.Kind.HEADING, listOf(Span("Title "), Span("here", italic = true))),
                Block(Block.Kind.PARAGRAPH, listOf(Span("Some "), Span("bold", bold = true), Span(" and "), Span("it", italic = true), Span(" text"))),
                Block(Block.Kind.IMAGE, image = "OEBPS/images/a b.png"),
                para("line\nbreak"),
            ),
            XhtmlBlocks.parse(html, "OEBPS/text/ch1.xhtml"),
        )
    }
}
