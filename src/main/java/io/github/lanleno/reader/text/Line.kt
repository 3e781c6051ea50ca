package io.github.lanleno.reader.text

data class Line(
  val spans: List<Span>,
  /** Left edge of the laid-out line. */
  val x: Float,
  /** Right edge of the laid-out line. */
  val endX: Float,
  /** Vertical position of the line. */
  val y: Float,
  /** The line's font size. */
  val fontSize: Float,
) {
  val text: String get() = spans.joinToString("") { it.text }
}
