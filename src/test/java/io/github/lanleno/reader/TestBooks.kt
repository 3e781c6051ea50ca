/*
 * Books the tests make themselves: a PDF of N text pages (pdfbox-android) and a two-chapter EPUB
 * with a heading per chapter, bold and italic text and a small PNG picture (16x8 px).
 */
package io.github.lanleno.reader

import androidx.test.core.app.ApplicationProvider
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object TestBooks {
    /** A 16x8 PNG, red left half, blue right half. */
    val PNG: ByteArray = Base64.getDecoder().decode(
        "iVBORw0KGgoAAAANSUhEUgAAABAAAAAICAIAAAB/FOjAAAAAGElEQVR42mM4o6SEFSm5nMGKGEY10EIDAEP6kIEQTySiAAAAAElFTkSuQmCC",
    )

    /** A PDF of [pages] pages, page i showing [text] (i). */
    fun pdf(pages: Int, text: (Int) -> String = { "Page ${it + 1} of the test book." }): ByteArray {
        PDFBoxResourceLoader.init(ApplicationProvider.getApplicationContext())
        return PDDocument().use { doc ->
            repeat(pages) { i ->
                val page = PDPage().also(doc::addPage)
                PDPageContentStream(doc, page).use {
                    it.beginText()
                    it.setFont(PDType1Font.HELVETICA, 14f)
                    it.newLineAtOffset(72f, 700f)
                    it.showText(text(i))
                    it.endText()
                }
            }
            ByteArrayOutputStream().also(doc::save).toByteArray()
        }
    }

    /**
     * A two-chapter EPUB titled [title]; chapter one holds bold and italic text and the [PNG], then
     * [filler] long paragraphs "Filler n. …" (n from 1), so it can run over several screens.
     */
    fun epub(title: String = "Two Chapters", filler: Int = 0): ByteArray {
        fun chapter(heading: String, body: String) =
            """<?xml version="1.0" encoding="utf-8"?><html xmlns="http://www.w3.org/1999/xhtml">
            |<head><title>$heading</title></head><body><h1>$heading</h1>$body</body></html>""".trimMargin()
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            // The mimetype entry comes first and uncompressed, as the EPUB container asks.
            val mimetype = "application/epub+zip".toByteArray()
            zip.putNextEntry(ZipEntry("mimetype").apply {
                method = ZipEntry.STORED
                size = mimetype.size.toLong()
                crc = CRC32().apply { update(mimetype) }.value
            })
            zip.write(mimetype)
            fun put(path: String, bytes: ByteArray) {
                zip.putNextEntry(ZipEntry(path))
                zip.write(bytes)
            }
            put(
                "META-INF/container.xml",
                """<?xml version="1.0"?><container version="1.0" xmlns="urn:oasis:names:tc:opendocument:xmlns:container">
                |<rootfiles><rootfile full-path="OEBPS/content.opf" media-type="application/oebps-package+xml"/></rootfiles>
                |</container>""".trimMargin().toByteArray(),
            )
            put(
                "OEBPS/content.opf",
                """<?xml version="1.0"?><package xmlns="http://www.idpf.org/2007/opf" version="3.0" unique-identifier="id">
                |<metadata xmlns:dc="http://purl.org/dc/elements/1.1/"><dc:title>$title</dc:title><dc:identifier id="id">test</dc:identifier></metadata>
                |<manifest><item id="c1" href="ch1.xhtml" media-type="application/xhtml+xml"/>
                |<item id="c2" href="ch2.xhtml" media-type="application/xhtml+xml"/>
                |<item id="pic" href="images/pic.png" media-type="image/png"/></manifest>
                |<spine><itemref idref="c1"/><itemref idref="c2"/></spine></package>""".trimMargin().toByteArray(),
            )
            put(
                "OEBPS/ch1.xhtml",
                chapter(
                    "Chapter One",
                    "<p>It begins with <b>bold</b> and <i>italic</i> words.</p>" +
                        "<p><img src=\"images/pic.png\" alt=\"picture\"/></p><p>After the picture.</p>" +
                        (1..filler).joinToString("") { "<p>Filler $it. " + "A sentence that runs on to fill the page. ".repeat(8) + "</p>" },
                ).toByteArray(),
            )
            put("OEBPS/ch2.xhtml", chapter("Chapter Two", "<p>The second chapter ends the book.</p>").toByteArray())
            put("OEBPS/images/pic.png", PNG)
        }
        return out.toByteArray()
    }

    /** Writes [bytes] to [name] in [dir] and returns the file. */
    fun write(dir: File, name: String, bytes: ByteArray): File =
        File(dir, name).apply { parentFile?.mkdirs(); writeBytes(bytes) }
}
