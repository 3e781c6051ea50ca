/*
 * Turns an XHTML string into a flat list of paragraph, heading and image blocks. parse hands the
 * jsoup body to a Walker, which descends the tree and collects styled spans into one shared
 * buffer. Bold and italic are passed down as flags, so each span carries the styles of all its
 * ancestors. Block-level elements flush the buffer before and after their children, and images
 * flush it before adding their own block, so text and images keep their order. parse must call
 * flush once more at the end to emit any trailing text.
 */
package io.github.lanleno.reader.text

import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/** Parses XHTML into [Block]s. Image sources are resolved against the document's path. */
object XhtmlBlocks {

    private val blockTags = setOf(
        "p", "div", "section", "article", "blockquote", "li", "ul", "ol", "dd", "dt", "dl", "pre",
        "figure", "figcaption", "table", "tr", "td", "th", "header", "footer", "aside",
        "h1", "h2", "h3", "h4", "h5", "h6", "hr", "body", "nav",
    )
    private val headingTags = setOf("h1", "h2", "h3", "h4", "h5", "h6")
    private val italicTags = setOf("em", "i", "cite", "var", "dfn")
    private val boldTags = setOf("strong", "b")
    private val skipTags = setOf("script", "style", "head", "title")

    /** Parse [html] (a document at zip [path]) into blocks. */
    fun parse(html: String, path: String): List<Block> {
        val body = Jsoup.parse(html).body()
        val blocks = ArrayList<Block>()
        val walker = Walker(path, blocks)
        walker.walk(body, bold = false, italic = false, pre = false)
        walker.flush()
        return blocks
    }

    private class Walker(private val path: String, private val out: MutableList<Block>) {
        private val spans = ArrayList<Span>()
        private var heading = false

        fun walk(node: Node, bold: Boolean, italic: Boolean, pre: Boolean) {
            when (node) {
                is TextNode -> {
                    // Outside pre, any run of whitespace, newlines included, becomes one space, so
                    // "a\n  b" gives "a b"; inside pre the text is kept exactly.
                    val raw = if (pre) node.wholeText else node.wholeText.replace(Regex("\\s+"), " ")
                    if (raw.isNotEmpty()) spans += Span(raw, bold, italic)
                }
                is Element -> element(node, bold, italic, pre)
                else -> Unit
            }
        }

        private fun element(el: Element, bold: Boolean, italic: Boolean, pre: Boolean) {
            val name = el.normalName()
            if (name in skipTags) return
            when (name) {
                "br" -> { spans += Span("\n", bold, italic); return }
                "img", "image" -> {
                    // Tries src, then xlink:href, then href; data: URIs add no block.
                    val src = el.attr("src").ifEmpty { el.attr("xlink:href").ifEmpty { el.attr("href") } }
                    if (src.isNotEmpty() && !src.startsWith("data:")) {
                        flush()
                        out += Block(Block.Kind.IMAGE, image = EpubBook.resolve(path, src))
                    }
                    return
                }
            }
            val isBlock = name in blockTags
            if (isBlock) flush()
            // The flag stays set until the next flush, which normally runs after this element's
            // children, so the collected text is emitted as a HEADING.
            if (name in headingTags) heading = true
            val nbold = bold || name in boldTags
            val nitalic = italic || name in italicTags
            for (child in el.childNodes()) {
                walk(child, nbold, nitalic, pre || name == "pre")
            }
            if (isBlock) flush()
        }

        fun flush() {
            var collected = spans.compact()
            spans.clear()
            // The flag is read and cleared before the empty check, so an empty heading cannot mark
            // the next paragraph as a heading.
            val isHeading = heading
            heading = false
            if (collected.isEmpty()) return
            // Tighten spaces around line breaks and trim the block's outer whitespace.
            collected = collected.mapIndexed { i, s ->
                var t = s.text.replace(Regex(" ?\\n ?"), "\n")
                // Only the first span is trimmed at its start and only the last at its end, so
                // spaces between styled spans survive: " Hi " + "there " gives "Hi " + "there".
                if (i == 0) t = t.trimStart()
                if (i == collected.lastIndex) t = t.trimEnd()
                s.copy(text = t)
            }
            collected = collected.compact()
            // A block that holds only whitespace is dropped rather than emitted.
            if (collected.isEmpty() || collected.all { it.text.isBlank() }) return
            out += Block(if (isHeading) Block.Kind.HEADING else Block.Kind.PARAGRAPH, spans = collected)
        }
    }
}
