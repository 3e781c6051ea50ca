/*
 * Forwards the code and new password to resetPassword, suspending until it returns.
 */
package io.github.lanleno.reader.account

internal suspend fun resetAccountPassword(
    sync: SyncAccount,
    code: String,
    newPassword: String,
) {
    sync.resetPassword(code, newPassword)
}
