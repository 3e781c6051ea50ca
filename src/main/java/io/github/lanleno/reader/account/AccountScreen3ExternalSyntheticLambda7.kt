/*
 * Turns a one-string function into a call to accountScreen3Lambda7. The captured account, scope
 * and three states go first, in the constructor's order, and the string given to invoke goes last.
 */
package io.github.lanleno.reader.account

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// D8$$SyntheticClass
class AccountScreen3ExternalSyntheticLambda7(
    private val account: SyncAccount,
    private val scope: CoroutineScope,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
) : (String) -> Any? {
    override fun invoke(value: String): Any? {
        return accountScreen3Lambda7(
            this.account,
            this.scope,
            this.firstState,
            this.secondState,
            this.thirdState,
            value,
        )
    }
}
