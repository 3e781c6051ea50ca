/*
 * Application entry point that initializes PDFBox resources, builds the AppGraph and starts sync
 * scheduling at process start.
 */
package io.github.lanleno.reader

import android.app.Application
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

class ReaderApp : Application() {
    /**
     * Reading graph before onCreate assigns it throws, since it is lateinit.
     */
    lateinit var graph: AppGraph

    override fun onCreate() {
        super.onCreate()
        PDFBoxResourceLoader.init(this)
        // Schedule periodic sync, then request an immediate one (delay 0) at startup.
        graph = AppGraph(this)
        graph.syncScheduler.schedulePeriodic()
        graph.syncScheduler.requestSync(0)
    }
}
