/*
 * Captures four callbacks and three states so they can be passed around as one no-argument
 * function. Each invoke hands all seven, in the constructor's order, to accountScreenLambda3 and
 * returns its result, so nothing runs before invoke.
 */
package io.github.lanleno.reader.account

import androidx.compose.runtime.MutableState

// D8$$SyntheticClass
class AccountScreenExternalSyntheticLambda3(
    private val firstCallback: Function1<*, *>,
    private val secondCallback: Function1<*, *>,
    private val thirdCallback: Function2<*, *, *>,
    private val fourthCallback: Function2<*, *, *>,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
    private val thirdState: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? {
        return accountScreenLambda3(
            this.firstCallback,
            this.secondCallback,
            this.thirdCallback,
            this.fourthCallback,
            this.firstState,
            this.secondState,
            this.thirdState,
        )
    }
}
