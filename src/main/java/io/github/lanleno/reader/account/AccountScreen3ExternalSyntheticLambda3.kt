/*
 * Holds an account, a stage, a coroutine scope and three states as one no-argument function.
 * Invoking it passes them, in the constructor's order, to accountScreen3Lambda3 and returns its
 * result, using the stage fixed at construction.
 */
package io.github.lanleno.reader.account

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// D8$$SyntheticClass
class AccountScreen3ExternalSyntheticLambda3(
    private val account: SyncAccount,
    private val stage: SyncAccount.Stage,
    private val firstState: MutableState<*>,
    private val scope: CoroutineScope,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? {
        return accountScreen3Lambda3(
            this.account,
            this.stage,
            this.firstState,
            this.scope,
            this.secondState,
            this.thirdState,
        )
    }
}
