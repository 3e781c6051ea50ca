/*
 * Keeps this device's library and reading positions in step with a cloud service, one run at a
 * time behind a mutex. sync() checks that sync is enabled, takes the lock, runs the library pass
 * and then the position pass, and returns true only if both passed. An UnauthorizedException from
 * either pass calls onUnauthorized and still counts as success. The library pass matches local
 * documents against the cloud listing by document id, uploading first and then downloading.
 */
package io.github.lanleno.reader.sync

import io.github.lanleno.reader.account.AccountSession
import io.github.lanleno.reader.data.DocumentRepository
import io.github.lanleno.reader.data.ReadingPositionRepository
import kotlinx.coroutines.sync.Mutex
import java.io.IOException

/**
 * Syncs the library's books with the cloud: uploads local files the cloud is
 * missing, downloads cloud files missing on this device, then pulls reading
 * positions for the local documents.
 */
class LibrarySync(
	private val api: LibraryApi?,
	private val positionsApi: SyncApi?,
	private val session: AccountSession,
	private val documents: DocumentRepository,
	private val positions: ReadingPositionRepository,
	private val onUnauthorized: () -> Unit = {},
) {

	// Held for the whole of sync(), so a second call waits instead of running overlapping
	// transfers; Mutex is not reentrant.
	private val lock = Mutex()

	/** Whether there's anything this can do right now (signed in and backend configured). */
	fun isEnabled(): Boolean = api != null && session.isSignedIn

	/**
	 * Returns false if some step couldn't reach the service this run; true
	 * otherwise, including when sync is disabled or the session is unauthorized.
	 */
	suspend fun sync(): Boolean {
		if (!isEnabled()) return true
		// Cannot throw, because isEnabled() has just checked that api is non-null.
		val api = api!!
		// Taken outside the try, so the finally only ever unlocks a lock this call holds.
		lock.lock()
		return try {
			try {
				val libraryOk = syncLibrary(api)
				val positionsOk = syncPositions()
				libraryOk && positionsOk
			} catch (e: UnauthorizedException) {
				onUnauthorized()
				true // signed-out is not a transient failure
			} catch (e: SyncUnavailableException) {
				false
			}
		} finally {
			lock.unlock()
		}
	}

	/**
	 * Uploads local files not yet on the cloud and downloads cloud files not yet
	 * on this device; books removed in the cloud are skipped. Returns false if a
	 * transfer was skipped this run because the service was unavailable.
	 */
	private suspend fun syncLibrary(api: LibraryApi): Boolean {
		var allOk = true
		// Once storage is full, only uploads stop; the download loop still runs.
		var uploadAllowed = true
		val cloudEntries = api.library()
		val cloudById = cloudEntries.associateBy { it.documentId }

		for (entry in documents.all()) {
			val cloudEntry = cloudById[entry.id]
			if (cloudEntry?.removedAt != null) continue // removed in the cloud
			// A cloud entry without a file already has metadata, so it skips add() and only
			// uploads.
			if (cloudEntry == null || !cloudEntry.hasFile) {
				if (!uploadAllowed) continue
				// A document with no local file is skipped without marking the run failed.
				val file = documents.fileOf(entry) ?: continue
				try {
					if (cloudEntry == null) {
						api.add(
							documentId = entry.id,
							title = entry.title,
							format = entry.format,
							sizeBytes = file.length(),
							pageCount = entry.pageCount,
						)
					}
					api.upload(entry.id, file)
				} catch (e: BookStorageUnavailableException) {
					// Cloud storage is full; stop uploading further books this run.
					uploadAllowed = false
				} catch (e: BookRejectedException) {
					// Skip just this book.
				} catch (e: SyncUnavailableException) {
					allOk = false
				}
			}
		}

		for (cloudEntry in cloudEntries) {
			if (cloudEntry.removedAt != null || !cloudEntry.hasFile) continue
			if (documents.get(cloudEntry.documentId) != null) continue

			// Download into a temp file and only adopt it once the download has
			// completed; the temp file is removed afterwards either way.
			val temp = documents.tempFile()
			try {
				api.download(cloudEntry.documentId, temp)
				documents.adoptDownload(
					documentId = cloudEntry.documentId,
					title = cloudEntry.title,
					addedAt = cloudEntry.addedAt,
					sourceFile = temp,
				)
			} catch (e: BookStorageUnavailableException) {
				// Stop downloading further books this run.
				break
			} catch (e: SyncUnavailableException) {
				allOk = false
			} catch (e: IOException) {
				// Any IOException during download or adoption marks the run failed but moves on to
				// the next book.
				allOk = false
			} finally {
				// Also runs when the loop breaks, so no temp file is left behind.
				if (temp.exists()) temp.delete()
			}
		}
		return allOk
	}

	/**
	 * Pulls the remote reading position of each local document and merges it via
	 * [ReadingPositionRepository.mergeRemote]. Returns false if the service was
	 * unavailable for some document.
	 */
	private suspend fun syncPositions(): Boolean {
		val api = positionsApi ?: return true
		var allOk = true
		for (entry in documents.all()) {
			try {
				// A null remote position skips merging and is not counted as a failure.
				val remote = api.get(entry.id) ?: continue
				positions.mergeRemote(remote)
			} catch (e: SyncUnavailableException) {
				allOk = false
			}
		}
		return allOk
	}
}
