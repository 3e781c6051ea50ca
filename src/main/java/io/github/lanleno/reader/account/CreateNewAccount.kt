/*
 * Registers a new account with email and password, suspending until done.
 */
package io.github.lanleno.reader.account

internal suspend fun createNewAccount(
    sync: SyncAccount,
    email: String,
    password: String,
) {
    sync.createAccount(email, password)
}
