/*
 * Bundles a flag, two callbacks and two states into one no-argument function; each invoke forwards
 * them, in the constructor's order, to accountScreenLambda13 and returns its result.
 */
package io.github.lanleno.reader.account

import androidx.compose.runtime.MutableState

// D8$$SyntheticClass
class AccountScreenExternalSyntheticLambda13(
    private val flag: Boolean,
    private val pairCallback: Function2<*, *, *>,
    private val singleCallback: Function1<*, *>,
    private val firstState: MutableState<*>,
    private val secondState: MutableState<*>,
) : () -> Any? {
    override fun invoke(): Any? {
        return accountScreenLambda13(
            this.flag,
            this.pairCallback,
            this.singleCallback,
            this.firstState,
            this.secondState,
        )
    }
}
