/*
 * Captures the account, a GoogleSignIn client, an Android Context, a coroutine scope and three
 * states behind one no-argument function. Invoking it passes them, in the constructor's order, to
 * accountScreen3Lambda8 and returns its result.
 */
package io.github.lanleno.reader.account

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

// D8$$SyntheticClass
class AccountScreen3ExternalSyntheticLambda8(
    private val account: SyncAccount,
    private val google: GoogleSignIn,
    private val context: Context,
    private val scope: CoroutineScope,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? {
        return accountScreen3Lambda8(
            this.account,
            this.google,
            this.context,
            this.scope,
            this.firstState,
            this.secondState,
            this.thirdState,
        )
    }
}
