/*
 * Queues SyncWorker runs through WorkManager, and both kinds of run wait for a connected network.
 * The one-shot and periodic requests each use a fixed unique name with KEEP, so repeated calls
 * don't stack duplicate work.
 */
package io.github.lanleno.reader.sync

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Schedules [SyncWorker]. [requestSync] enqueues a one-shot, network-connected run with exponential backoff;
 * [schedulePeriodic] adds a periodic, network-connected run every 15 minutes.
 */
class SyncScheduler(private val context: Context) {
    /**
     * Shared by both requests; work stays queued while the device is offline.
     */
    private val network = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /**
     * Enqueue a sync after [delaySeconds]. The KEEP unique policy means an already-enqueued request wins over later ones.
     */
    fun requestSync(delaySeconds: Long = 5) {
        // If the worker asks for a retry, waits start at 30 seconds and double each time: 30, 60,
        // 120.
        val request = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(network)
            .setInitialDelay(delaySeconds, TimeUnit.SECONDS)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // Once the earlier one-shot has finished, the name is free again and this call enqueues a
        // new run.
        WorkManager.getInstance(context).enqueueUniqueWork(ONE_SHOT, ExistingWorkPolicy.KEEP, request)
    }

    fun schedulePeriodic() {
        // KEEP leaves an existing schedule, and its timing, untouched on repeat calls.
        val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(network)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    private companion object {
        const val ONE_SHOT = "position-sync"
        const val PERIODIC = "position-sync-periodic"
    }
}
