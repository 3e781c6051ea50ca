package io.github.lanleno.reader.reader

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.Modifier
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import io.github.lanleno.reader.MainActivity
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** fractionIn at and past the visible items, and decodeScaled's sizing. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TextViewRulesTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun fractionInCountsThePartScrolledPastAndClampsAtTheEdges() {
        val list = LazyListState()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            scenario.onActivity {
                it.setContent {
                    LazyColumn(Modifier.height(150.dp), state = list) {
                        items(10) { Box(Modifier.height(100.dp)) }
                    }
                }
            }
            rule.runOnIdle { runBlocking { list.scrollToItem(2, list.layoutInfo.visibleItemsInfo[0].size / 4) } }
            rule.runOnIdle {
                assertEquals(0.25f, list.fractionIn(2), 0.01f)
                assertEquals(1f, list.fractionIn(1)) // wholly above
                assertEquals(0f, list.fractionIn(3)) // on screen, not reached
                assertEquals(0f, list.fractionIn(9)) // below
            }
        }
    }

    @Test
    fun decodeScaledKeepsTheAspectRatioWithinTheWidth() {
        fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        val big = decodeScaled(png(400, 200), 30)!!
        assertEquals(30 to 15, big.width to big.height)
        val small = decodeScaled(png(40, 20), 100)!! // never scaled up
        assertEquals(40 to 20, small.width to small.height)
        assertNull(decodeScaled(null, 100))
        assertNull(decodeScaled("not an image".toByteArray(), 100))
    }
}
