/*
 * Checks under Robolectric that the application object is ReaderApp and that the package's launch
 * intent carries the launcher category. It then checks that launching MainActivity with that
 * intent shows the library.
 */
package io.github.lanleno.reader

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @get:Rule
    val compose = emptyReaderComposeRule()

    @Test
    fun launcherIntentShowsTheLibrary() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        assertTrue(app is ReaderApp)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER))
        // ActivityScenario starts the activity itself, so the empty compose rule only reads the
        // screen; use closes the scenario afterwards.
        ActivityScenario.launch<MainActivity>(launch).use {
            compose.onNodeWithText("Library").assertIsDisplayed()
        }
    }
}
