/*
 * Turns reading-position and library operations into HTTP requests against one server, and turns
 * each status code into a return value or a typed exception. Every public method runs on
 * Dispatchers.IO and builds its connection through open, which joins the base URL with a path and
 * attaches the current token. It then writes any body, reads responseCode and always disconnects
 * in finally. Position calls share request and the companion's JSON converters, while book calls
 * share bookPath and checkBookResponse.
 */
package io.github.lanleno.reader.sync

import io.github.lanleno.reader.model.ReadingPosition
import io.github.lanleno.reader.model.Stamp
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * [SyncApi] and [LibraryApi] over HTTP (/v1/reading-positions, /v1/library). Each call
 * opens a fresh [HttpURLConnection], throws [UnauthorizedException] on 401 and reports
 * network failures as [SyncUnavailableException]. The bearer token is read per-request
 * through [token]. JSON uses org.json. [baseUrl] is the server root
 * (e.g. http://sync.example:3001); the /v1 path is appended.
 */
class HttpSyncApi(
    private val baseUrl: String,
    private val token: () -> String?,
    private val timeoutMs: Int = 10_000,
    private val fileTimeoutMs: Int = 120_000,
) : SyncApi, LibraryApi {

    override suspend fun get(documentId: String): ReadingPosition? {
        // request yields null only for a 404 on GET, so a document with no stored position returns
        // null instead of throwing.
        val json = request("GET", documentId, null) ?: return null // 404 → null
        return fromJson(json)
    }

    override suspend fun put(position: ReadingPosition): ReadingPosition {
        // The result is parsed from the server's 200 reply, not echoed from the argument, so the
        // caller gets whatever stamp and fields the server stored.
        val json = request("PUT", position.documentId, toJson(position).toString())
            ?: throw SyncUnavailableException("empty PUT response")
        return fromJson(json)
    }

    // --- Library API ----------------------------------------------------------------

    override suspend fun library(): List<RemoteDocument> = withContext(Dispatchers.IO) {
        val conn = open("GET", "/v1/library", timeoutMs)
        try {
            conn.setRequestProperty("Accept", "application/json")
            // Only 200 counts as success. A malformed body makes org.json throw JSONException,
            // which is not an IOException, so it escapes the catch below unwrapped.
            when (val code = conn.responseCode) {
                200 -> {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    libraryFromJson(JSONObject(body))
                }
                401 -> throw UnauthorizedException()
                else -> throw SyncUnavailableException("HTTP $code on GET library")
            }
        } catch (e: IOException) {
            throw SyncUnavailableException("network error on GET library", e)
        } finally {
            conn.disconnect()
        }
    }

    override suspend fun add(
        documentId: String, title: String, format: String, sizeBytes: Long, pageCount: Int,
    ) = withContext(Dispatchers.IO) {
        val conn = open("PUT", bookPath(documentId), timeoutMs)
        try {
            // Blank titles become "Untitled", and size and page count are raised to at least 1.
            // For example, sizeBytes 0 is sent as 1 and pageCount -3 as 1.
            val body = JSONObject()
                .put("title", title.ifBlank { "Untitled" })
                .put("format", format)
                .put("sizeBytes", maxOf(1L, sizeBytes))
                .put("pageCount", maxOf(1, pageCount))
                .toString().toByteArray(Charsets.UTF_8)
            conn.doOutput = true
            // The length is the UTF-8 byte count, not the character count. A title "é" contributes
            // two bytes, so the declared length matches what is written.
            conn.setFixedLengthStreamingMode(body.size)
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body) }
            checkBookResponse(conn.responseCode, "adding $documentId")
        } catch (e: IOException) {
            throw SyncUnavailableException("network error adding $documentId", e)
        } finally {
            conn.disconnect()
        }
        // An explicit Unit makes the withContext block return Unit regardless of the try
        // expression's value.
        Unit
    }

    override suspend fun upload(documentId: String, file: File) = withContext(Dispatchers.IO) {
        // File transfers use fileTimeoutMs as the read timeout, and the connect timeout stays at
        // timeoutMs.
        val conn = open("PUT", bookPath(documentId) + "/file", fileTimeoutMs)
        try {
            conn.doOutput = true
            // Fixed-length mode streams the body without buffering it in memory, so exactly
            // file.length() bytes must be written.
            conn.setFixedLengthStreamingMode(file.length()) // streamed straight from disk
            conn.setRequestProperty("Content-Type", "application/octet-stream")
            // The copy runs in 64 KiB chunks from the file straight into the request body.
            conn.outputStream.use { out -> file.inputStream().use { it.copyTo(out, 64 * 1024) } }
            checkBookResponse(conn.responseCode, "uploading $documentId")
        } catch (e: IOException) {
            throw SyncUnavailableException("network error uploading $documentId", e)
        } finally {
            conn.disconnect()
        }
        Unit
    }

    override suspend fun download(documentId: String, dest: File) = withContext(Dispatchers.IO) {
        val conn = open("GET", bookPath(documentId) + "/file", fileTimeoutMs)
        try {
            // dest is opened only on a 200, so error responses leave an existing file untouched.
            // On success, FileOutputStream truncates and replaces it.
            when (val code = conn.responseCode) {
                200 -> conn.inputStream.use { input ->
                    // fsync so the downloaded bytes are on disk before returning.
                    FileOutputStream(dest).use { out ->
                        input.copyTo(out, 64 * 1024)
                        out.fd.sync()
                    }
                }
                401 -> throw UnauthorizedException()
                // 503 is kept apart from the generic failure so callers can tell that book
                // storage, not the network, is down.
                503 -> throw BookStorageUnavailableException()
                else -> throw SyncUnavailableException("HTTP $code downloading $documentId")
            }
        } catch (e: IOException) {
            throw SyncUnavailableException("network error downloading $documentId", e)
        } finally {
            conn.disconnect()
        }
        Unit
    }

    /**
     * URLEncoder does form encoding, so "/" becomes "%2F" and a space becomes "+". This keeps any
     * id within one path segment.
     */
    private fun bookPath(documentId: String) =
        "/v1/library/${URLEncoder.encode(documentId, "UTF-8")}"

    /**
     * Shared by add and upload. 200 is success, 401 and 503 get their own exceptions, the listed
     * codes mean the book itself was refused, and anything else is a generic failure.
     */
    private fun checkBookResponse(code: Int, what: String) = when (code) {
        200 -> Unit
        401 -> throw UnauthorizedException()
        503 -> throw BookStorageUnavailableException()
        // Codes the server uses to reject the book itself.
        400, 409, 411, 413, 422 -> throw BookRejectedException("HTTP $code $what")
        else -> throw SyncUnavailableException("HTTP $code $what")
    }

    /** Shared connection setup and bearer-token attach. */
    private fun open(method: String, path: String, timeout: Int): HttpURLConnection {
        val url = URL(baseUrl.trimEnd('/') + path)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = method
        // The connect timeout is always timeoutMs, and only the read timeout comes from the
        // argument.
        conn.connectTimeout = timeoutMs
        conn.readTimeout = timeout
        // token is called on every open, so a changed token applies to the next request. If it
        // returns null, no Authorization header is sent.
        token()?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
        return conn
    }

    /** Runs the GET/PUT; returns null for a 404 GET, throws on every failure path. */
    private suspend fun request(method: String, documentId: String, body: String?): JSONObject? =
        withContext(Dispatchers.IO) {
            val conn = open(
                method,
                "/v1/reading-positions/${
                    URLEncoder.encode(documentId, "UTF-8")
                }",
                timeoutMs,
            )
            try {
                conn.setRequestProperty("Accept", "application/json")

                // Only put passes a body. doOutput must be set before outputStream is requested,
                // and GET requests send no body.
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    // Without fixed-length or chunked mode, HttpURLConnection buffers this body to
                    // compute Content-Length.
                    conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }

                when (val code = conn.responseCode) {
                    200 -> {
                        val text = conn.inputStream.bufferedReader().use { it.readText() }
                        JSONObject(text)
                    }
                    401 -> throw UnauthorizedException()
                    // A 404 on PUT means the endpoint rejected the write, so it is treated as a
                    // failure rather than an absent position.
                    404 -> if (method == "GET") null else throw SyncUnavailableException("404 on $method")
                    else -> throw SyncUnavailableException("HTTP $code on $method")
                }
            } catch (e: IOException) {
                // I/O failures are reported as SyncUnavailableException.
                throw SyncUnavailableException("network error on $method", e)
            } finally {
                conn.disconnect()
            }
        }

    companion object {
        fun libraryFromJson(o: JSONObject): List<RemoteDocument> {
            // "books" and each book's documentId, title, format, sizeBytes and pageCount are
            // required. A missing key makes getX throw JSONException.
            val books = o.getJSONArray("books")
            val result = ArrayList<RemoteDocument>(books.length())
            for (i in 0 until books.length()) {
                val b = books.getJSONObject(i)
                result += RemoteDocument(
                    documentId = b.getString("documentId"),
                    title = b.getString("title"),
                    format = b.getString("format"),
                    sizeBytes = b.getLong("sizeBytes"),
                    pageCount = b.getInt("pageCount"),
                    hasFile = b.optBoolean("hasFile", false),
                    addedAt = b.optLong("addedAt", 0L),
                    removedAt = if (b.isNull("removedAt")) null else b.getLong("removedAt"),
                )
            }
            return result
        }

        fun toJson(p: ReadingPosition) = JSONObject()
            .put("documentId", p.documentId)
            .put("pageIndex", p.pageIndex)
            .put("pageOffset", p.pageOffset.toDouble())
            .put("horizontalOffset", p.horizontalOffset.toDouble())
            .put("zoom", p.zoom.toDouble())
            .put("pageCount", p.pageCount)
            .put("hlc", p.stamp.hlc)
            .put("deviceId", p.stamp.deviceId)
            .put("schemaVersion", p.schemaVersion)

        fun fromJson(o: JSONObject) = ReadingPosition(
            documentId = o.getString("documentId"),
            pageIndex = o.getInt("pageIndex"),
            pageOffset = o.getDouble("pageOffset").toFloat(),
            horizontalOffset = o.optDouble("horizontalOffset", 0.0).toFloat(),
            zoom = o.optDouble("zoom", 1.0).toFloat(),
            pageCount = o.getInt("pageCount"),
            stamp = Stamp(o.getLong("hlc"), o.getString("deviceId")),
            schemaVersion = o.optInt("schemaVersion", 1),
        )
    }
}
