/*
 * blocks() is the per-page entry: it cleans lines, learns the page statistics, then walks the
 * lines in order and flushes the open run into a Block at each detected break. join() stitches a
 * run's spans, removing soft hyphens. continues() and merge() act across pages on Blocks that
 * blocks() has already produced, and merge reuses join by wrapping each span list in a
 * zero-position Line. Nothing is kept between calls.
 */
package io.github.lanleno.reader.text

import kotlin.math.abs

/**
 * Turns one page's positioned [Line]s into reflowable [Block]s (paragraphs / headings) by
 * learning the page's own baselines rather than using fixed thresholds:
 *  - body font size  = median line font size
 *  - left margin     = low percentile of line lefts; right margin = high percentile of line rights
 *  - line gap        = median positive vertical gap between consecutive lines
 *  - larger-than-body lines / bold short indented line → headings
 * From those it joins wrapped lines into whole paragraphs, de-hyphenates soft wraps, and
 * strips page numbers at the top and bottom of the page. Deliberately conservative: when
 * uncertain, prefer keeping a break.
 */
object Reflow {
    /**
     * This matches when the last character is terminal punctuation, a closing quote, a closing
     * parenthesis or a bracket; callers trim trailing space first.
     */
    private val sentenceEnd = Regex("[.!?:;'\"\u201d\u2019)\\]]\$")

    fun blocks(input: List<Line>): List<Block> {
        // Collapse whitespace runs first, then drop blank lines.
        val ls = input
            .map { it.copy(spans = it.spans.normalizeSpaces()) }
            .filter { it.text.isNotBlank() }
        // Page numbers are tested after space collapsing, so "Page   3" still matches.
        val kept = dropPageNumbers(ls)
        if (kept.isEmpty()) return emptyList()

        val body = median(kept.map { it.fontSize })
        // Body-text margins: measure indents against prose so a heading's own small left
        // offset can't shift the baseline; the right edge ignores short heading lines.
        val prose = kept.filterNot { it.fontSize.isLarger(body) }.ifEmpty { kept }
        // percentile takes sorted[floor((n-1)*p)]: with 11 lines this is index 1, so one outdented
        // line cannot set the margin.
        val leftMargin = percentile(prose.map { it.x }, 0.10)
        val rightMargin = percentile(prose.map { it.endX }, 0.75)
        // Only positive gaps are kept; with none, body 10 gives a lineGap of 12.
        val lineGap = (prose.zipWithNext { a, b -> b.y - a.y }.filter { it > 0f })
            .let { if (it.isEmpty()) body * 1.2f else median(it) }
        // With body 10, a line must start more than 8 units right of leftMargin to count as
        // indented.
        val paraIndent = body * 0.8f

        val out = mutableListOf<Block>()
        var cur = mutableListOf<Line>()
        var curIndented = false

        fun flush() {
            if (cur.isEmpty()) return
            // A run is a heading only if every line is larger than body, or it's a single
            // short, bold, indented line. Anything else is a paragraph — in particular a
            // wrapped body block is never mistaken for a heading.
            val isHeading = cur.all { it.fontSize.isLarger(body) } ||
                (cur.size == 1 && cur[0].spans.all { it.bold } &&
                    cur[0].text.length < 80 && cur[0].x - leftMargin > paraIndent)
            out += Block(
                kind = if (isHeading) Block.Kind.HEADING else Block.Kind.PARAGRAPH,
                spans = join(cur),
                indented = curIndented && !isHeading,
            )
            cur = mutableListOf()
        }

        for ((i, l) in kept.withIndex()) {
            val prev = kept.getOrNull(i - 1)
            val newPara =
                // Mixed heading/body never merges.
                prev == null || l.fontSize.isLarger(body) != prev.fontSize.isLarger(body) ||
                    // Large vertical gap = blank line between paragraphs.
                    l.y - prev.y > lineGap * 1.6f ||
                    // Indented first line of a new paragraph.
                    (l.x - leftMargin > paraIndent && l.x - leftMargin < (rightMargin - leftMargin) * 0.5f &&
                        abs(l.x - prev.x) > paraIndent / 2) ||
                    // Previous line stopped well short of the right margin and ends a sentence.
                    (prev.endX < rightMargin - 3 * body &&
                        sentenceEnd.containsMatchIn(prev.text.trimEnd()))
            if (newPara) {
                flush()
                // This is set only when a block starts, so a later indented line inside the block
                // does not change it.
                curIndented = l.x - leftMargin > paraIndent && l.x - leftMargin < (rightMargin - leftMargin) * 0.5f
            }
            cur += l
        }
        // This emits the last run, which no later break would flush.
        flush()
        return out
    }

    fun join(lines: List<Line>): List<Span> {
        val spans = mutableListOf<Span>()
        for (l in lines) {
            if (spans.isNotEmpty()) {
                val prev = spans.last()
                val head = l.spans.firstOrNull()?.text?.trimStart().orEmpty()
                val tail = prev.text.trimEnd()
                // "infor-" followed by "mation" becomes "information". Only the next line's first
                // span is checked for a lowercase start.
                if (tail.length >= 2 && tail.last() == '-' && tail[tail.length - 2].isLetter() &&
                    head.firstOrNull()?.isLowerCase() == true
                ) {
                    // Soft hyphen across the wrap (compound hyphens have an uppercase head,
                    // e.g. "Devanagari-" + "Khand", so they're kept intact).
                    spans[spans.lastIndex] = prev.copy(text = tail.dropLast(1))
                } else {
                    // Trailing whitespace is collapsed to exactly one joining space.
                    spans[spans.lastIndex] = prev.copy(text = tail + " ")
                }
            }
            // Drop the line's leading space.
            val run = l.spans.mapIndexed { i, s -> if (i == 0) s.copy(text = s.text.trimStart()) else s }
            spans += run
        }
        // Only the final span is trimmed, so no Block ends in whitespace.
        if (spans.isNotEmpty()) spans[spans.lastIndex] = spans.last().copy(text = spans.last().text.trimEnd())
        return spans.compact()
    }

    /** Whether [next] is the page-level continuation of [prev] (both paragraphs). When
     *  [nextPageUsesIndents], a non-indented [next] continues; otherwise [next] continues
     *  unless [prev] ends a sentence and [next] starts with an uppercase letter. */
    fun continues(prev: Block?, next: Block?, nextPageUsesIndents: Boolean): Boolean {
        if (prev == null || next == null) return false
        if (prev.kind != Block.Kind.PARAGRAPH || next.kind != Block.Kind.PARAGRAPH) return false
        return if (nextPageUsesIndents) {
            // On an indent-using page, an indented first block is a fresh paragraph, so it does
            // not continue.
            !next.indented
        } else {
            // prev "…end." with next "The" does not continue; with next "and" it does.
            !(sentenceEnd.containsMatchIn(prev.text.trimEnd()) && next.text.trimStart().firstOrNull()?.isUpperCase() == true)
        }
    }

    /** Merge a continuation pair (wrapped + de-hyphenated, like any paragraph join). */
    fun merge(prev: Block, next: Block): Block =
        prev.copy(spans = join(listOf(Line(prev.spans, 0f, 0f, 0f, 1f), Line(next.spans, 0f, 0f, 0f, 1f))))

    /**
     * Full-line matches only: 1–4 digits, up to 7 roman-numeral letters, "page N" optionally "of
     * M", or a number between dashes.
     */
    private val pageNumber = Regex(
        """^(\d{1,4}|[ivxlcdm]{1,7}|page \d+( of \d+)?|- ?\d{1,4} ?-)$""",
        RegexOption.IGNORE_CASE,
    )

    /** Drop page-number lines at the start and at the end of the page. */
    private fun dropPageNumbers(lines: List<Line>): List<Line> {
        // Only leading and trailing runs are removed; a matching line between body lines stays.
        val body = lines.dropWhile { pageNumber.matches(it.text.trim()) }
        // -1 here means every remaining line matched, so the whole page is dropped.
        val lastBody = body.indexOfLast { !pageNumber.matches(it.text.trim()) }
        return if (lastBody < 0) {
            emptyList()
        } else {
            body.take(lastBody + 1)
        }
    }

    /** Collapse runs of spaces, tabs and non-breaking spaces in each span to a single space. */
    private fun List<Span>.normalizeSpaces(): List<Span> =
        map { it.copy(text = Regex("[ \\t\u00a0]+").replace(it.text, " ")) }

    private fun median(v: List<Float>) = percentile(v, 0.5)
    private fun percentile(v: List<Float>, p: Double): Float {
        if (v.isEmpty()) return 0f
        val s = v.sorted()
        // There is no interpolation: for 4 values at p 0.5 the index is 1, the lower middle value.
        return s[((s.size - 1) * p).toInt()]
    }

    /**
     * With body 10, only sizes above 11.5 count as larger.
     */
    private fun Float.isLarger(body: Float) = this > body * 1.15f
}
