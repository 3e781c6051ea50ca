/*
 * Runs background sync for WorkManager: it pushes pending progress and then pulls library changes,
 * using components taken from the app's shared graph.
 */
package io.github.lanleno.reader.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import io.github.lanleno.reader.ReaderApp

/**
 * Pushes pending progress, then pulls library changes. Succeeds only when both
 * steps succeed; otherwise asks WorkManager to retry.
 */
class SyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): ListenableWorker.Result {
        val graph = (applicationContext as ReaderApp).graph
        val pushed = graph.syncEngine.pushPending()
        // The pull runs even when the push failed, because both results are taken before either is
        // checked.
        val pulled = graph.librarySync.sync()
        return if (pushed && pulled) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
    }
}
