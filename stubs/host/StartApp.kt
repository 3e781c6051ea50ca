/*
 * The start command's host, standing in for the device that runs the app: it starts the server
 * stand-in on 127.0.0.1, points the app's sync setting at it, launches MainActivity by its
 * launcher intent under Robolectric (which creates ReaderApp from the manifest) and writes a PNG
 * of what MainActivity shows. The device's credential service is the stand-in from
 * stubs/credentials, answering for the Google account given by -Dreader.googleAccount. Run through the README's start command; not part of the test run.
 */
package stubhost

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import io.github.lanleno.reader.AppGraph
import io.github.lanleno.reader.MainActivity
import io.github.lanleno.reader.ReaderApp
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubcredentials.StandInCredentialManager
import stubserver.ReaderServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [StandInCredentialManager::class])
class StartApp {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val out = File(System.getProperty("reader.out", "target/start")).absoluteFile.apply { mkdirs() }
        val server = ReaderServer(
            port = System.getProperty("reader.port", "0").toInt(),
            dataDir = File(out, "server-data"),
        ).start()
        println("Server stand-in listening on ${server.baseUrl}")
        try {
            val app = ApplicationProvider.getApplicationContext<ReaderApp>()
            app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("syncBaseUrl", server.baseUrl)
                .putString("googleWebClientId", System.getProperty("reader.webClientId", "stand-in-web-client"))
                .commit()
            StandInCredentialManager.install(System.getProperty("reader.googleAccount", "reader@example.com"))
            app.graph = AppGraph(app)
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            ActivityScenario.launch<MainActivity>(launch).use { scenario ->
                compose.waitForIdle()
                scenario.onActivity { activity ->
                    val root = activity.window.decorView
                    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                    root.draw(Canvas(bitmap))
                    val png = File(out, "screen.png")
                    png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("MainActivity is showing; its screen is written to $png")
                }
            }
        } finally {
            server.stop()
        }
    }
}
