/*
 * Groups three Compose colors: background, text and a muted tone.
 */
package io.github.lanleno.reader.reader

import androidx.compose.ui.graphics.Color

data class ReaderColors(val background: Color, val text: Color, val muted: Color)
