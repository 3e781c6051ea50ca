/*
 * The compose rules the screen tests use. On a device, composition coroutines resume on the main
 * thread. ui-test 1.7.6 runs them on an UnconfinedTestDispatcher, so after a
 * withContext(Dispatchers.IO) they, and the recomposer they wake, went on on the worker thread and
 * touched views there. A TestDispatcher handed in through effectContext is no mend: it is added to
 * the recomposer's context beside the environment's own interceptor, so a withContext(Dispatchers.IO)
 * only uncovers that one and IO work and Room queries ran on the main thread. MainThreadComposition
 * keeps the environment's interceptor and wraps it, so that a continuation resumed on another
 * thread is posted to the main looper, as on a device.
 */
package io.github.lanleno.reader

import android.os.Handler
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.Continuation
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi

/** An empty effectContext that wraps the interceptor the environment joins to it in [MainThreadResume]. */
private object MainThreadComposition : CoroutineContext by EmptyCoroutineContext {
    override fun plus(context: CoroutineContext): CoroutineContext =
        context.minusKey(ContinuationInterceptor) + MainThreadResume(context[ContinuationInterceptor]!!)
}

/** Runs [interceptor]'s continuations on the main thread: at once there, else posted to its looper. */
@OptIn(InternalCoroutinesApi::class)
private class MainThreadResume(private val interceptor: ContinuationInterceptor) :
    AbstractCoroutineContextElement(ContinuationInterceptor), ContinuationInterceptor, Delay by interceptor as Delay {
    private val main = Handler(Looper.getMainLooper())

    override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? = super<ContinuationInterceptor>.get(key)

    override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext = super<ContinuationInterceptor>.minusKey(key)

    override fun <T> interceptContinuation(continuation: Continuation<T>): Continuation<T> =
        Resume(interceptor.interceptContinuation(continuation))

    override fun releaseInterceptedContinuation(continuation: Continuation<*>) =
        interceptor.releaseInterceptedContinuation((continuation as Resume<*>).inner)

    private inner class Resume<T>(val inner: Continuation<T>) : Continuation<T> by inner {
        override fun resumeWith(result: Result<T>) {
            if (Looper.myLooper() == main.looper) inner.resumeWith(result) else main.post { inner.resumeWith(result) }
        }
    }
}

@OptIn(ExperimentalTestApi::class)
fun readerComposeRule() = createAndroidComposeRule<MainActivity>(MainThreadComposition)

@OptIn(ExperimentalTestApi::class)
fun emptyReaderComposeRule() = createEmptyComposeRule(MainThreadComposition)
