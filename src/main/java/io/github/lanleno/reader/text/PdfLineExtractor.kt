/*
 * Runs a PdfBox text stripper over one page and turns its callbacks into Line records. lines()
 * limits the Collector to that page, drives writeText into a throwaway writer, then flushes the
 * last line. writeString adds style-split spans to the open line and widens its extent and
 * font-size totals. Each boundary callback calls endLine, which emits the line and resets that
 * state. styleOf decides the bold and italic split for every glyph run.
 */
package io.github.lanleno.reader.text

import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.font.PDFont
import com.tom_roush.pdfbox.text.PDFTextStripper
import com.tom_roush.pdfbox.text.TextPosition
import java.io.StringWriter

/**
 * Extracts positioned lines (styled spans plus left/right edge, baseline and average font
 * size) from a single PDF page via PdfBox.
 *
 * A fresh collector is built per call because a PDFTextStripper is one-shot. Lines are
 * ended on the stripper's own line, paragraph and page boundary callbacks. Per-string
 * TextPositions are consumed inside writeString to accumulate the line's horizontal
 * extent, baseline and font size.
 */
class PdfLineExtractor {

    /** Positioned lines of the page at the 0-based [pageIndex]; empty if the page has no text. */
    fun lines(doc: PDDocument, pageIndex: Int): List<Line> {
        val collector = Collector()
        // The stripper's page range is 1-based and inclusive, so pageIndex 0 becomes page 1 for
        // both limits.
        collector.startPage = pageIndex + 1
        collector.endPage = pageIndex + 1
        // The written text is discarded; the call is made only to fire the overridden callbacks.
        collector.writeText(doc, StringWriter())
        collector.endLine() // flush any line not terminated by the stripper
        return collector.lines
    }

    private class Collector : PDFTextStripper() {
        val lines = mutableListOf<Line>()

        // Current (open) line accumulation.
        private val spans = mutableListOf<Span>()
        /**
         * NaN means no line is open: the first writeString with glyphs sets x and y, and endLine
         * sets x back to NaN.
         */
        private var x = Float.NaN
        private var y = 0f
        private var endX = 0f
        private var sizeSum = 0f
        private var sizeCount = 0

        override fun writeString(text: String, textPositions: List<TextPosition>) {
            if (textPositions.isEmpty()) return
            // Split the string into style runs by each glyph's font, so one string that
            // spans several fonts yields one span per bold/italic combination.
            var i = 0
            // j runs up to size inclusive so the final run is emitted at j == size. For fonts
            // R,R,B, j=2 emits glyphs 0..1 and j=3 emits glyph 2.
            for (j in 1..textPositions.size) {
                if (j == textPositions.size ||
                    styleOf(textPositions[j].font) != styleOf(textPositions[i].font)
                ) {
                    val seg = textPositions.subList(i, j)
                    val (bold, italic) = styleOf(seg.first().font)
                    // A glyph with null unicode adds no text but still counts toward the line's
                    // extent and size.
                    spans.add(Span(seg.joinToString("") { it.unicode ?: "" }, bold, italic))
                    i = j
                }
            }
            val first = textPositions.first()
            val last = textPositions.last()
            // x and y come from the first glyph of the line's first string; later strings on the
            // same line never move them.
            if (x.isNaN()) {
                x = first.xDirAdj
                y = first.yDirAdj
            }
            // endX keeps the furthest right edge seen across all strings of the line.
            endX = maxOf(endX, last.xDirAdj + last.widthDirAdj)
            // Use the glyph's point size when it is positive, otherwise its height.
            for (tp in textPositions) {
                val s: Float = tp.fontSizeInPt
                // Sizes are summed per glyph, so the line's average is weighted by glyph count
                // rather than by string.
                sizeSum += if (s > 0f) s else tp.heightDir
                sizeCount++
            }
        }

        override fun writeWordSeparator() {
            // Append a space to the current (last) span.
            if (spans.isNotEmpty()) {
                val last = spans.last()
                // A separator that arrives before any span on the line is dropped.
                spans[spans.lastIndex] = last.copy(text = last.text + " ")
            }
        }

        /**
         * Every boundary closes the line, and endLine's guard skips empty lines, so back-to-back
         * callbacks never produce blank Lines.
         */
        override fun writeLineSeparator() = endLine()
        override fun writeParagraphStart() = endLine()
        override fun writeParagraphEnd() = endLine()
        override fun writePageEnd() = endLine()
        override fun writePageStart() {}

        fun endLine() {
            if (spans.isNotEmpty() && !x.isNaN()) {
                // fontSize is the per-glyph mean, with 10 used when no glyph was counted.
                lines.add(
                    Line(
                        spans = spans.toList().compact(),
                        x = x,
                        endX = endX,
                        y = y,
                        fontSize = if (sizeCount > 0) sizeSum / sizeCount else 10f,
                    ),
                )
            }
            // y is not reset because the next line overwrites it while x is NaN.
            spans.clear()
            x = Float.NaN
            endX = 0f
            sizeSum = 0f
            sizeCount = 0
        }
    }

    companion object {
        /** (bold, italic) style of a font, derived from its descriptor flags, weight and
         *  italic angle, and from keywords in its name (subset prefix removed). */
        fun styleOf(font: PDFont?): Pair<Boolean, Boolean> {
            if (font == null) return false to false
            // A name without '+' is kept whole; "ABCDEF+Foo-Bold" becomes "foo-bold".
            val name = font.name.orEmpty().substringAfter('+').lowercase()
            val fd = font.fontDescriptor
            // A weight of 600 or more counts as bold even without the force-bold flag; name
            // keywords catch fonts that have no descriptor.
            val bold = (fd != null && (fd.isForceBold || fd.fontWeight >= 600f)) ||
                name.run {
                    contains("bold") || contains("black") || contains("heavy") ||
                        contains("semibold")
                }
            // Any nonzero italic angle, either sign, counts as italic.
            val italic = (fd != null && (fd.isItalic || fd.italicAngle != 0f)) ||
                name.run { contains("italic") || contains("oblique") }
            return bold to italic
        }
    }
}
