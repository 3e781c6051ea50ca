/*
 * Enumerates the three text colour schemes a reader can pick: light, sepia and dark.
 */
package io.github.lanleno.reader.text

enum class TextTheme {
    LIGHT,
    SEPIA,
    DARK,
}
