@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)
package io.github.lanleno.reader.zzdebug

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.activity.compose.setContent
import androidx.test.core.app.ActivityScenario
import io.github.lanleno.reader.MainActivity
import java.util.concurrent.Executors
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.withContext
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ZzDispatchDebugTest {
    @get:Rule val rule = createEmptyComposeRule(StandardTestDispatcher())
    @Volatile var done = false

    @Test fun probe() {
        val ex = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
        ActivityScenario.launch(MainActivity::class.java).onActivity { it.setContent {
            LaunchedEffect(Unit) {
                println("DBG start ${Thread.currentThread().name} ${coroutineContext[ContinuationInterceptor]}")
                withContext(Dispatchers.IO) { println("DBG inIO ${Thread.currentThread().name} ${coroutineContext[ContinuationInterceptor]}") }
                println("DBG afterIO ${Thread.currentThread().name}")
                launch(ex) { println("DBG launchEx ${Thread.currentThread().name} ${coroutineContext[ContinuationInterceptor]}"); done = true }
            }
        } }
        rule.waitUntil(5000) { done }
    }
}
