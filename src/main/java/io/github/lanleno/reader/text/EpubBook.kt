package io.github.lanleno.reader.text

import io.github.lanleno.reader.reader.ReaderDocument
import org.jsoup.Jsoup
import org.jsoup.parser.Parser
import java.io.File
import java.net.URLDecoder
import java.util.zip.ZipFile

/**
 * A parsed EPUB ready to render. Opening unzips and parses the whole book up front.
 *
 * [positions] translate a (chapter, fraction) page position into a single flat block space.
 */
class EpubBook private constructor(
  private val zip: ZipFile,
  val title: String?,
  val chapters: List<List<Block>>,
) : ReaderDocument {
  val positions = EpubPositions(chapters.map { it.size })

  override val pageCount get() = chapters.size

  /** Raw bytes of a file *inside* the EPUB (an image), or null if there is no such entry. */
  fun imageBytes(path: String): ByteArray? = synchronized(zip) {
    val entry = zip.getEntry(path) ?: return null
    zip.getInputStream(entry).use { it.readBytes() }
  }

  override fun close() = synchronized(zip) { zip.close() }

  companion object {
    fun isEpub(file: File): Boolean = runCatching {
      ZipFile(file).use { zip ->
        val mimetype = zip.getEntry("mimetype")
        if (mimetype != null) {
          zip.getInputStream(mimetype).use { it.readBytes().decodeToString().trim() } == "application/epub+zip"
        } else {
          zip.getEntry("META-INF/container.xml") != null
        }
      }
    }.getOrDefault(false)

    fun open(file: File): EpubBook {
      val zip = ZipFile(file)
      try {
        val container = text(zip, "META-INF/container.xml")
          ?: error("Not an EPUB: no container.xml")
        val opfPath = Jsoup.parse(container, "", Parser.xmlParser())
          .selectFirst("rootfile")?.attr("full-path")
          ?: error("Not an EPUB: no rootfile")

        val opf = Jsoup.parse(text(zip, opfPath) ?: error("Missing $opfPath"), "", Parser.xmlParser())
        val manifest = opf.select("manifest > item").associateBy { it.attr("id") }
        val title = opf.selectFirst("metadata > dc|title, metadata > title")?.text()?.ifBlank { null }
        val chapterPaths = opf.select("spine > itemref")
          .filter { it.attr("linear") != "no" }
          .mapNotNull { manifest[it.attr("idref")] }
          .filter { it.attr("media-type").contains("html") }
          .map { resolve(opfPath, it.attr("href")) }

        val chapters = chapterPaths.mapNotNull { path ->
          text(zip, path)?.let { XhtmlBlocks.parse(it, path) }
        }.filter { it.isNotEmpty() }
        if (chapters.isEmpty()) error("This EPUB has no readable text")
        return EpubBook(zip, title, chapters)
      } catch (e: Exception) {
        zip.close()
        throw e
      }
    }

    private fun text(zip: ZipFile, path: String): String? =
      zip.getEntry(path)?.let { zip.getInputStream(it).use { s -> s.readBytes().decodeToString() } }

    /** Resolves [href] against the directory of [base], e.g. ("OEBPS/pkg.opf", "ch1.xhtml") → "OEBPS/ch1.xhtml". */
    fun resolve(base: String, href: String): String {
      val clean = href.substringBefore('#')
      // OPF hrefs are URL-encoded; a bare '+' is escaped first so decoding leaves it as a literal '+'.
      val decoded = runCatching { URLDecoder.decode(clean.replace("+", "%2B"), "UTF-8") }.getOrDefault(clean)
      if (decoded.isEmpty()) return base
      val parts = if (decoded.startsWith("/")) mutableListOf()
      else base.substringBeforeLast('/', "").split('/').filter { it.isNotEmpty() }.toMutableList()
      for (seg in decoded.split('/')) {
        when (seg) {
          ".", "" -> Unit
          ".." -> if (parts.isNotEmpty()) parts.removeAt(parts.size - 1)
          else -> parts.add(seg)
        }
      }
      return parts.joinToString("/")
    }
  }
}
