/*
 * One-line messages the reader shows over the page, raised by ReaderController.
 */
package io.github.lanleno.reader.reader

import io.github.lanleno.reader.model.ReadingPosition

sealed interface Notice {
    /** The book reopened where it was left, at [atPage]. */
    data class Resumed(val atPage: Int) : Notice

    /** The view followed a newer position from another device, to [page]. */
    data class SyncedFromOtherDevice(val page: Int) : Notice

    /** Another device is further on, at [remote]; the user may go there. */
    data class OtherDeviceAvailable(val remote: ReadingPosition) : Notice
}
