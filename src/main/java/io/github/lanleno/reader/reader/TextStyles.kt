/*
 * The typography shared by the paged and the continuous text views: the side margin of the text
 * column, the body style at a text scale, a block's spans as styled text, the style of a block's
 * kind, and the gaps kept around chapters, headings and pictures. Both views measure with these,
 * so a block takes the same lines in either flow.
 */
package io.github.lanleno.reader.reader

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import io.github.lanleno.reader.text.Block

/** Space before a chapter's first block, on top of the page break the paged view makes. */
val CHAPTER_GAP = 48.dp

/** Space above a heading. */
val HEADING_GAP_BEFORE = 24.dp

/** Space between a heading and what follows it. */
val HEADING_GAP_AFTER = 12.dp

/** Space above and below a picture. */
val PICTURE_GAP = 16.dp

/** The narrowest side margin, used on phones. */
private val MIN_MARGIN = 24.dp

/** The widest the text column grows; wider views centre it with larger margins. */
private val MAX_COLUMN = 640.dp

/** Body text size at text scale 1. */
private const val BODY_SP = 18f

/** Line height as a multiple of the font size. */
private const val LINE_SPACING = 1.5f

/** Heading size as a multiple of the body size. */
private const val HEADING_SCALE = 1.3f

/**
 * The side margin of the text column in a view [maxWidth] wide: 24.dp until the column reaches
 * 640.dp, then whatever centres a 640.dp column (a 1000.dp view gets 180.dp).
 */
fun margin(maxWidth: Dp): Dp = maxOf(MIN_MARGIN, (maxWidth - MAX_COLUMN) / 2)

/** Body text at [textScale] in [color]: 18.sp serif with 1.5 line spacing at scale 1. */
fun bodyStyle(textScale: Float, color: Color): TextStyle = TextStyle(
    color = color,
    fontFamily = FontFamily.Serif,
    fontSize = (BODY_SP * textScale).sp,
    lineHeight = (BODY_SP * textScale * LINE_SPACING).sp,
)

/** The block's text with its bold and italic spans as span styles. */
fun annotated(block: Block): AnnotatedString = buildAnnotatedString {
    for (span in block.spans) {
        if (!span.bold && !span.italic) {
            append(span.text)
            continue
        }
        withStyle(
            SpanStyle(
                fontWeight = if (span.bold) FontWeight.Bold else null,
                fontStyle = if (span.italic) FontStyle.Italic else null,
            ),
        ) { append(span.text) }
    }
}

/**
 * The style [block] is drawn in, from [body]: headings 1.3 times larger and bold. Paragraphs are
 * told apart by a first-line indent, as no gap separates them; a paragraph continued from the page
 * before keeps its first line flush.
 */
fun styled(block: Block, body: TextStyle): TextStyle = when {
    block.kind == Block.Kind.HEADING -> body.copy(
        fontSize = body.fontSize * HEADING_SCALE,
        lineHeight = body.lineHeight * HEADING_SCALE,
        fontWeight = FontWeight.Bold,
    )
    block.continuation -> body
    else -> body.copy(textIndent = TextIndent(firstLine = 1.5.em))
}
