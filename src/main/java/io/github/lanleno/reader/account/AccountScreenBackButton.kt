/*
 * Draws a back-arrow button whose click only calls onBack. The AutoMirrored icon flips direction
 * in right-to-left layouts.
 */
package io.github.lanleno.reader.account

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

// Navigation icon of the account screen's top bar.
@Composable
internal fun AccountScreenBackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    }
}
