/*
 * Suspends until the account's signOut returns, and any failure reaches the caller.
 */
package io.github.lanleno.reader.account

internal suspend fun signOutAccount(sync: SyncAccount) {
    sync.signOut()
}
