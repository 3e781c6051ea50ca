/*
 * Signs in with email and password, suspending until the account finishes.
 */
package io.github.lanleno.reader.account

internal suspend fun signInAccount(
    sync: SyncAccount,
    email: String,
    password: String,
) {
    sync.signIn(email, password)
}
