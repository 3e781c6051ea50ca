/*
 * Contract for document library sync: register a document's metadata, move its file up or down,
 * and list server entries.
 */
package io.github.lanleno.reader.sync

import java.io.File

/** The server side of the document library sync. */
interface LibraryApi {
    suspend fun add(documentId: String, title: String, format: String, sizeBytes: Long, pageCount: Int)

    suspend fun upload(documentId: String, file: File)

    suspend fun download(documentId: String, dest: File)

    suspend fun library(): List<RemoteDocument>
}
