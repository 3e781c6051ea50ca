/*
 * Fetches an ID token from the client first, then signs in with provider "google".
 */
package io.github.lanleno.reader.account

import android.content.Context

internal suspend fun signInWithGoogle(
    context: Context,
    sync: SyncAccount,
    client: GoogleSignIn,
) {
    sync.signInWithProvider("google", client.idToken(context))
}
