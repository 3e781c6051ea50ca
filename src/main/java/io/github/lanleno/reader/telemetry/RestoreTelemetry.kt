/*
 * Defines where position-restore events go and the fixed set of events.
 */
package io.github.lanleno.reader.telemetry

/**
 * Sink for position-restore events.
 */
interface RestoreTelemetry {
    fun record(event: Event, detail: String = "")

    /**
     * LocalRestoreTelemetry uses these names as counter keys, so renaming one starts a new count.
     */
    enum class Event {
        FIRST_OPEN,
        RESTORED_LOCAL,
        RESTORED_REMOTE,
        REMOTE_APPLIED_LATE,
        RESTORE_MISMATCH,
        UNEXPECTED_RESET,
        USER_RESTART
    }
}
