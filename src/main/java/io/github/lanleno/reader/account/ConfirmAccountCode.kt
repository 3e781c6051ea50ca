/*
 * Passes the code to the account's confirm and suspends until done.
 */
package io.github.lanleno.reader.account

internal suspend fun confirmAccountCode(
    sync: SyncAccount,
    code: String,
) {
    sync.confirm(code)
}
