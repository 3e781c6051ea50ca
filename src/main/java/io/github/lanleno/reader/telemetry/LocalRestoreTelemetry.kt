/*
 * Records restore events: each one is written to logcat and adds one to a per-event counter in a
 * private preferences file, and a snapshot of every counter can be read back.
 */
package io.github.lanleno.reader.telemetry

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit

/**
 * Counts events into SharedPreferences and echoes them to logcat.
 */
class LocalRestoreTelemetry(context: Context) : RestoreTelemetry {

    private val prefs: SharedPreferences = context.getSharedPreferences("restore_telemetry", Context.MODE_PRIVATE)

    override fun record(event: RestoreTelemetry.Event, detail: String) {
        // The two events that signal a problem are logged at ERROR and WARN; all others are logged
        // at INFO.
        val level = when (event) {
            RestoreTelemetry.Event.UNEXPECTED_RESET -> Log.ERROR
            RestoreTelemetry.Event.RESTORE_MISMATCH -> Log.WARN
            else -> Log.INFO
        }
        // The trim drops the trailing space when no detail is given.
        Log.println(level, TAG, "${event.name} $detail".trim())
        // The counter is keyed by the enum name and starts from 0 for an event not yet seen.
        prefs.edit { putLong(event.name, prefs.getLong(event.name, 0) + 1) }
    }

    /** Snapshot of all counts. */
    fun counts(): Map<String, Long> =
        RestoreTelemetry.Event.entries.associate { it.name to prefs.getLong(it.name, 0) }

    private companion object {
        const val TAG = "ReaderRestore"
    }
}
