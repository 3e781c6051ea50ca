/*
 * Removes repeated header and footer lines and rejoins paragraphs split across page turns by
 * comparing each page with its neighbours. stripRunningLines works on raw lines through normalised
 * keys, while assemble works on blocks and leaves the join decision to Reflow. A join is split
 * over two assemble calls: the earlier page merges the next page's first block, and the later page
 * drops it.
 */
package io.github.lanleno.reader.text

import java.util.Locale

/**
 * Cross-page cleanup: the running header or footer (chapter title, folio)
 * repeats on every page, and a paragraph split by the page turn must rejoin.
 * Both need neighbouring pages.
 *
 * Running lines are recognised by *content*: a line counts as running when it
 * reappears at the same edge of the adjacent pages, which catches running
 * titles and bare folios alike.
 */
object PageAssembly {

    const val WINDOW = 2

    /**
     * Drops blank lines from [page], then its first line if it matches the first
     * line of any of the [neighbours], and its last line if it matches the last
     * line of any of them.
     */
    fun stripRunningLines(page: List<Line>, neighbours: List<List<Line>>): List<Line> {
        var lines = page.filter { it.text.isNotBlank() }
        // A page of zero or one line is returned untouched, so a page's only line is never
        // stripped.
        if (lines.size < 2) return lines

        val heads = neighbours.mapNotNull { n -> n.firstOrNull { it.text.isNotBlank() }?.let { key(it) } }.toSet()
        val feet = neighbours.mapNotNull { n -> n.lastOrNull { it.text.isNotBlank() }?.let { key(it) } }.toSet()

        if (isRunning(lines.first(), heads)) lines = lines.drop(1)
        // Checking the size again keeps at least one line after the head has been dropped.
        return if (lines.size > 1 && isRunning(lines.last(), feet)) lines.dropLast(1) else lines
    }

    /**
     * Adjust one page's [page] blocks for the blocks of the pages before
     * ([prev]) and after ([next]) it.
     */
    fun assemble(
        prev: List<Block>?,
        page: List<Block>,
        next: List<Block>?,
    ): List<Block> {
        if (page.isEmpty()) return page
        val out = page.toMutableList()

        // When the previous page's last paragraph runs on into this page, the
        // first block has been merged into that page and is dropped here; a lone
        // block stays and is marked as a continuation instead.
        if (prev != null && page.size >= 2 &&
            Reflow.continues(prev.lastOrNull(), page.first(), usesIndents(page))
        ) {
            // This is the same test the previous page's own assemble call uses to merge, so the
            // block is dropped only when that page absorbed it.
            out.removeAt(0)
        } else if (prev != null && Reflow.continues(prev.lastOrNull(), page.first(), usesIndents(page))) {
            out[0] = out[0].copy(continuation = true)
        }

        // A paragraph left open at the foot rejoins the head of the next page.
        if (next != null && next.size >= 2 &&
            Reflow.continues(page.last(), next.first(), usesIndents(next))
        ) out[out.size - 1] = Reflow.merge(out.last(), next.first())

        return out
    }

    // --- helpers ---

    private fun usesIndents(blocks: List<Block>) = blocks.any { it.indented }

    /**
     * Example: 'Chapter 3  Page 41' and 'chapter 3 page 42' both become 'chapter # page #'.
     */
    private fun key(line: Line): String =
        line.text.lowercase(Locale.ROOT)
            .replace(Regex("\\d+"), "#")   // folios count up, titles don't
            .replace(Regex("\\s+"), " ")
            .trim()

    private fun isRunning(line: Line, edges: Set<String>): Boolean {
        // Long lines are taken as body text and never count as running lines.
        if (line.text.length > 100) return false
        val k = key(line)
        return k.isNotEmpty() && k in edges
    }
}
