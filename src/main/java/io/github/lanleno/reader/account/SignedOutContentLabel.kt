/*
 * Picks the signed-out form's submit text from the mode held in shared state, switching to
 * progress wording while busy.
 */
package io.github.lanleno.reader.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue

/**
 * The submit label for the signed-out form, varying with the current [SignedOutMode] and whether a
 * request is in flight.
 */
@Composable
private fun RowScope.SignedOutContentLabel(busy: Boolean, modeState: MutableState<SignedOutMode>) {
  // Reading the delegated state during composition makes the label recompose whenever the form
  // changes the mode.
  val mode by modeState
  Text(
      when (mode) {
        SignedOutMode.SignIn -> if (busy) "Signing in…" else "Sign in"
        SignedOutMode.Create -> if (busy) "Creating account…" else "Create account"
        SignedOutMode.Forgot -> if (busy) "Sending code…" else "Send code"
      },
  )
}
