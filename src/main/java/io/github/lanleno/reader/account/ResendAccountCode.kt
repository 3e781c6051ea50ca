/*
 * Requests a new code, then sets info to name the stage's email. The stage must be AwaitingCode,
 * or the cast throws.
 */
package io.github.lanleno.reader.account

import androidx.compose.runtime.MutableState

internal suspend fun resendAccountCode(
    sync: SyncAccount,
    stage: SyncAccount.Stage,
    info: MutableState<String>,
) {
    sync.resendCode()
    info.value = "A new code is on its way to ${(stage as SyncAccount.Stage.AwaitingCode).email}."
}
