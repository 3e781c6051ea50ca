/*
 * Application entry point that initializes PDFBox resources, builds the AppGraph and starts sync
 * scheduling at process start.
 */
package io.github.lanleno.reader

import android.app.Application
import androidx.work.Configuration
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

class ReaderApp : Application(), Configuration.Provider {
    /**
     * Reading graph before onCreate assigns it throws, since it is lateinit.
     */
    lateinit var graph: AppGraph

    /** WorkManager initialises itself on first use from this configuration. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        PDFBoxResourceLoader.init(this)
        // Schedule periodic sync, then request an immediate one (delay 0) at startup.
        graph = AppGraph(this)
        graph.syncScheduler.schedulePeriodic()
        graph.syncScheduler.requestSync(0)
    }
}
