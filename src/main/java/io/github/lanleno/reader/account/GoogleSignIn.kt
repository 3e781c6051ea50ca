/*
 * Gets a Google ID token through Credential Manager, failing early with google_unavailable when no
 * web client ID was given. idToken builds a single Sign-in-with-Google request, shows the system
 * sheet and unpacks the returned custom credential. Every failure, including cancellation, leaves
 * as an AccountException with a code, so callers can tell CANCELLED apart from real errors.
 */
package io.github.lanleno.reader.account

import android.content.Context
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException

/**
 * Obtains a Google *ID token* via Android's Credential Manager.
 *
 * Needs the Google web OAuth client ID as the `serverClientId`. When it's blank, [isConfigured] is
 * false and [idToken] fails with a "not set up in this build" error.
 */
class GoogleSignIn(private val webClientId: String) {

  /** Whether Google sign-in is wired in this build (a web client ID was provided). */
  fun isConfigured(): Boolean = webClientId.isNotBlank()

  /**
   * Launches the Credential Manager sign-in UI against [context] and returns the Google ID token.
   *
   * Uses `GetSignInWithGoogleOption`, the explicit Sign-in-with-Google flow.
   *
   * @throws AccountException [CANCELLED] if the user dismisses the sheet; `google_unavailable` if
   *   not configured; `google` if the token can't be obtained.
   */
  suspend fun idToken(context: Context): String {
    // Checked before any Credential Manager call, so a blank or whitespace-only ID never reaches
    // the system UI.
    if (!isConfigured()) {
      throw AccountException(
          "google_unavailable",
          "Sign in with Google isn't set up in this build of Reader (no google.webClientId).",
      )
    }
    val request =
        GetCredentialRequest.Builder()
            .addCredentialOption(
                GetSignInWithGoogleOption.Builder(serverClientId = webClientId).build()
            )
            .build()
    try {
      val response = CredentialManager.create(context).getCredential(context, request)
      val credential = response.credential
      // Only a custom credential of the Google ID token type carries the token; any other
      // credential skips to the generic error below.
      if (
          credential is CustomCredential &&
              credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
      ) {
        try {
          return GoogleIdTokenCredential.createFrom(credential.data).idToken
        } catch (_: GoogleIdTokenParsingException) {
          // Fall through to the "didn't return a token" error below.
        }
      }
      // Reached when the credential was of another type or its data couldn't be parsed.
      throw AccountException("google", "Google didn't return a sign-in token.")
    } catch (_: GetCredentialCancellationException) {
      // Cancellation and no-credential are caught before the broader GetCredentialException, since
      // catch clauses are tried in order and the broad one would otherwise absorb them.
      throw AccountException(CANCELLED, "Sign in with Google was cancelled.")
    } catch (_: NoCredentialException) {
      throw AccountException(
          "google",
          "There's no Google account on this device to sign in with.",
      )
    } catch (e: GetCredentialException) {
      // Falls back to the exception's type string when it has no message.
      throw AccountException("google", "Sign in with Google failed: ${e.message ?: e.type}")
    }
  }

  companion object {
    /** The error code for a user-cancelled sign-in. */
    const val CANCELLED = "cancelled"
  }
}
