/*
 * A stand-in for the app's sync/account server, written from the app's own clients (AccountApi
 * for /v1/auth, HttpSyncApi for /v1/reading-positions and /v1/library). It runs on the JDK's
 * HttpServer bound to 127.0.0.1 and keeps accounts, tokens, codes, positions and book metadata in
 * memory; book files go to the data folder it is given. Mail is not sent: each 6-digit code is
 * written to the server's log instead. Every answer is JSON; errors are {"error", "message"}.
 * Started from tests in-process (port 0 picks a free port) or from the command line through main.
 */
package stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The server stand-in. [google] and [emailCodes] are the sign-in ways it offers; with
 * [emailCodes] on, a new account must confirm its address with an emailed code before it can
 * sign in. [storageLimitBytes] caps each account's stored book files (past it, uploads get 503).
 * [log] receives the "mails" (codes); tests pass a collector to read them.
 */
class ReaderServer(
    private val port: Int = 0,
    private val dataDir: File,
    private val google: Boolean = true,
    private val emailCodes: Boolean = true,
    private val storageLimitBytes: Long = Long.MAX_VALUE,
    private val log: (String) -> Unit = ::println,
) {
    private class Book(
        var title: String, var format: String, var sizeBytes: Long, var pageCount: Int,
        val addedAt: Long, var file: File? = null,
    )

    private class Account(val email: String, val dir: File) {
        var password: String? = null
        var confirmed = false
        val positions = HashMap<String, JSONObject>()
        val books = LinkedHashMap<String, Book>()
    }

    /** An answer: its JSON, or for a book's file the file itself. */
    private class Reply(val status: Int, val json: JSONObject, val file: File? = null)

    private val lock = Any()
    private val accounts = HashMap<String, Account>()
    private val tokens = HashMap<String, String>() // token -> email
    private val codes = HashMap<Pair<String, String>, String>() // (email, purpose) -> code
    private val random = SecureRandom()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** http://127.0.0.1:port of the running server. */
    val baseUrl: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(): ReaderServer {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        executor = Executors.newCachedThreadPool().also { s.executor = it }
        s.createContext("/") { ex -> handle(ex) }
        s.start()
        server = s
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
            val reply = synchronized(lock) {
                when {
                    path.size == 3 && path[0] == "v1" && path[1] == "auth" -> auth(ex, path[2])
                    path.size >= 2 && path[0] == "v1" && path[1] in setOf("reading-positions", "library") -> {
                        val account = bearer(ex)?.let { tokens[it] }?.let { accounts[it] }
                        if (account == null) error(401, "unauthorized", "Sign in first.") else data(ex, account, path)
                    }
                    else -> null
                } ?: error(404, "not_found", "No such endpoint.")
            }
            if (reply.file != null) {
                send(ex, 200, reply.file.readBytes(), "application/octet-stream")
            } else {
                send(ex, reply.status, reply.json.toString().toByteArray())
            }
        } catch (e: Exception) {
            log("error on ${ex.requestMethod} ${ex.requestURI}: $e")
            runCatching { send(ex, 500, error(500, "server", "${e.message}").json.toString().toByteArray()) }
        } finally {
            ex.close()
        }
    }

    // --- Accounts ------------------------------------------------------------------------------

    private fun auth(ex: HttpExchange, action: String): Reply? {
        if (action == "providers" && ex.requestMethod == "GET") {
            return ok(JSONObject().put("google", google).put("emailCodes", emailCodes))
        }
        if (ex.requestMethod != "POST") return null
        if (action == "signout") {
            bearer(ex)?.let { tokens.remove(it) }
            return ok(JSONObject())
        }
        val body = jsonBody(ex) ?: return error(400, "bad_request", "The request isn't valid JSON.")
        val email = body.optString("email").trim().lowercase()
        val password = body.optString("password")
        val code = body.optString("code")
        val account = accounts[email]
        return when (action) {
            "signup" -> when {
                !email.contains('@') -> error(400, "invalid_email", "Enter a valid email address.")
                password.length < MIN_PASSWORD ->
                    error(400, "weak_password", "Use at least $MIN_PASSWORD characters for the password.")
                account != null ->
                    error(409, "email_taken", "An account with this email already exists. Sign in instead.")
                else -> {
                    val created = newAccount(email).apply { this.password = password; confirmed = !emailCodes }
                    if (emailCodes) {
                        mail(email, "confirm")
                        Reply(202, JSONObject().put("codeSent", true))
                    } else {
                        session(created)
                    }
                }
            }
            "signin" -> when {
                account?.password == null || account.password != password ->
                    error(401, "invalid_credentials", "Wrong email or password.")
                !account.confirmed -> {
                    mail(email, "confirm")
                    error(403, "verification_required", "Confirm your email first: we sent you a new code.")
                }
                else -> session(account)
            }
            "verify" -> when {
                account == null || codes[email to "confirm"] != code -> badCode()
                else -> {
                    codes.remove(email to "confirm")
                    account.confirmed = true
                    session(account)
                }
            }
            "resend" -> {
                if (account != null && !account.confirmed) mail(email, "confirm")
                ok(JSONObject())
            }
            "forgot" -> {
                if (!emailCodes) return error(400, "email_codes_off", "This server doesn't send emails.")
                // The same answer whether or not the account exists.
                if (account != null) mail(email, "reset")
                ok(JSONObject())
            }
            "reset" -> when {
                password.length < MIN_PASSWORD ->
                    error(400, "weak_password", "Use at least $MIN_PASSWORD characters for the password.")
                account == null || codes[email to "reset"] != code -> badCode()
                else -> {
                    codes.remove(email to "reset")
                    account.password = password
                    // The code came by mail, so the address is proven too.
                    account.confirmed = true
                    // A new password ends every other session of the account.
                    tokens.values.removeAll { it == email }
                    session(account)
                }
            }
            "provider" -> {
                if (body.optString("provider") != "google" || !google) {
                    return error(400, "unsupported_provider", "This server doesn't offer that sign-in.")
                }
                val named = emailOfGoogleIdToken(body.optString("idToken"))
                    ?: return error(401, "invalid_token", "Google's sign-in token wasn't accepted.")
                // Google has checked the address: sign that account in, creating it when new.
                session((accounts[named] ?: newAccount(named)).apply { confirmed = true })
            }
            else -> null
        }
    }

    private fun newAccount(email: String) =
        Account(email, File(dataDir, UUID.nameUUIDFromBytes(email.toByteArray()).toString()))
            .also { accounts[email] = it }

    private fun session(account: Account): Reply {
        val token = UUID.randomUUID().toString()
        tokens[token] = account.email
        return ok(JSONObject().put("token", token).put("email", account.email))
    }

    /** The stand-in for mail: a fresh 6-digit code for [purpose], written to the log. */
    private fun mail(email: String, purpose: String) {
        val code = "%06d".format(random.nextInt(1_000_000))
        codes[email to purpose] = code
        log("mail to $email: your Reader code is $code ($purpose)")
    }

    private fun badCode() = error(400, "invalid_code", "That code isn't right. Check the latest email and try again.")

    // --- Positions and library -----------------------------------------------------------------

    private fun data(ex: HttpExchange, account: Account, path: List<String>): Reply? {
        val id = path.getOrNull(2)
        val method = ex.requestMethod
        return when {
            path[1] == "reading-positions" && path.size == 3 && method == "GET" ->
                account.positions[id]?.let { ok(it) } ?: error(404, "not_found", "No position for this book.")
            path[1] == "reading-positions" && path.size == 3 && method == "PUT" -> {
                val incoming = jsonBody(ex)?.takeIf { valid(it) }
                    ?: return error(400, "bad_request", "Not a reading position.")
                incoming.put("documentId", id)
                val kept = account.positions[id!!]
                if (kept == null || newer(incoming, kept)) account.positions[id] = incoming
                ok(account.positions.getValue(id))
            }
            path[1] == "library" && path.size == 2 && method == "GET" ->
                ok(JSONObject().put("books", JSONArray(account.books.map { (bookId, b) -> bookJson(bookId, b) })))
            path[1] == "library" && path.size == 3 && method == "PUT" -> putBook(ex, account, id!!)
            path[1] == "library" && path.size == 4 && path[3] == "file" && method == "PUT" ->
                putFile(ex, account, id!!)
            path[1] == "library" && path.size == 4 && path[3] == "file" && method == "GET" -> {
                val file = account.books[id]?.file ?: return error(404, "not_found", "No file for this book.")
                Reply(200, JSONObject(), file)
            }
            else -> null
        }
    }

    private fun putBook(ex: HttpExchange, account: Account, id: String): Reply {
        val o = jsonBody(ex) ?: return error(400, "bad_request", "The request isn't valid JSON.")
        val title = o.optString("title")
        val format = o.optString("format")
        val size = o.optLong("sizeBytes", 0)
        val pages = o.optInt("pageCount", 0)
        if (title.isBlank() || format.isBlank() || size < 1 || pages < 1) {
            return error(400, "bad_request", "title, format, sizeBytes and pageCount are required.")
        }
        val book = account.books[id]
        if (book == null) {
            account.books[id] = Book(title, format, size, pages, addedAt = System.currentTimeMillis())
        } else {
            book.title = title; book.format = format; book.sizeBytes = size; book.pageCount = pages
        }
        return ok(JSONObject())
    }

    private fun putFile(ex: HttpExchange, account: Account, id: String): Reply {
        val book = account.books[id] ?: return error(409, "no_metadata", "Add the book before its file.")
        val length = ex.requestHeaders.getFirst("Content-Length")?.toLongOrNull()
            ?: return error(411, "length_required", "Send the file with its length.")
        if (length > book.sizeBytes) return error(413, "too_large", "The file is larger than the book's size.")
        val stored = account.books.values.sumOf { it.file?.length() ?: 0L } - (book.file?.length() ?: 0L)
        if (stored + length > storageLimitBytes) return error(503, "storage_full", "The account's storage is full.")
        account.dir.mkdirs()
        val target = File(account.dir, UUID.nameUUIDFromBytes(id.toByteArray()).toString())
        val temp = File(account.dir, target.name + ".part")
        temp.outputStream().use { out -> ex.requestBody.copyTo(out) }
        if (!temp.renameTo(target)) {
            temp.delete()
            return error(500, "server", "Couldn't store the file.")
        }
        book.file = target
        return ok(JSONObject())
    }

    private fun bookJson(id: String, b: Book) = JSONObject()
        .put("documentId", id).put("title", b.title).put("format", b.format)
        .put("sizeBytes", b.sizeBytes).put("pageCount", b.pageCount).put("hasFile", b.file != null)
        .put("addedAt", b.addedAt).put("removedAt", JSONObject.NULL)

    /** The fields HttpSyncApi.fromJson needs. */
    private fun valid(p: JSONObject) =
        listOf("pageIndex", "pageOffset", "pageCount", "hlc", "deviceId").all { p.has(it) } &&
            runCatching { p.getInt("pageIndex"); p.getDouble("pageOffset"); p.getLong("hlc") }.isSuccess

    /** Stamp order, as model/Stamp.kt: hlc first, then deviceId. */
    private fun newer(a: JSONObject, b: JSONObject) =
        compareValuesBy(a, b, { it.getLong("hlc") }, { it.getString("deviceId") }) > 0

    // --- HTTP plumbing -------------------------------------------------------------------------

    private fun bearer(ex: HttpExchange) =
        ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()?.ifBlank { null }

    private fun jsonBody(ex: HttpExchange): JSONObject? =
        try {
            JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8))
        } catch (e: JSONException) {
            null
        }

    private fun ok(json: JSONObject) = Reply(200, json)

    private fun error(status: Int, code: String, message: String) =
        Reply(status, JSONObject().put("error", code).put("message", message))

    private fun send(ex: HttpExchange, status: Int, body: ByteArray, type: String = "application/json") {
        // Read what the client still sends, so it gets this answer rather than a broken pipe.
        ex.requestBody.copyTo(OutputStream.nullOutputStream())
        ex.responseHeaders.set("Content-Type", type)
        ex.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    companion object {
        private const val MIN_PASSWORD = 8

        /**
         * The ID token format the credential stand-in hands out and this server accepts for
         * provider "google": an unsigned JWT, base64url(header).base64url(payload).signature,
         * whose payload holds "iss" (accounts.google.com) and the account's "email".
         */
        fun googleIdToken(email: String): String {
            val enc = Base64.getUrlEncoder().withoutPadding()
            val header = JSONObject().put("alg", "none").put("typ", "JWT").toString()
            val payload = JSONObject().put("iss", GOOGLE_ISSUER).put("email", email).toString()
            return enc.encodeToString(header.toByteArray()) + "." +
                enc.encodeToString(payload.toByteArray()) + ".unsigned"
        }

        /** The email a [googleIdToken] names, or null when it isn't one. */
        fun emailOfGoogleIdToken(token: String): String? = runCatching {
            val parts = token.split('.')
            require(parts.size == 3)
            val payload = JSONObject(String(Base64.getUrlDecoder().decode(parts[1])))
            payload.getString("email").trim().lowercase()
                .takeIf { payload.optString("iss") == GOOGLE_ISSUER && it.contains('@') }
        }.getOrNull()

        private const val GOOGLE_ISSUER = "https://accounts.google.com"
    }
}

/**
 * Starts the stand-in until killed:
 * `--port 8080 --data ./server-data --providers google,codes --storage-limit 1073741824`
 * (providers: any of google and codes, or none; the storage limit is in bytes per account).
 */
fun main(args: Array<String>) {
    val options = args.toList().chunked(2).associate { it[0].removePrefix("--") to it.getOrElse(1) { "" } }
    val providers = (options["providers"] ?: "google,codes").split(',').map { it.trim() }
    val server = ReaderServer(
        port = options["port"]?.toInt() ?: 8080,
        dataDir = File(options["data"] ?: "server-data").absoluteFile,
        google = "google" in providers,
        emailCodes = "codes" in providers,
        storageLimitBytes = options["storage-limit"]?.toLong() ?: Long.MAX_VALUE,
    ).start()
    println("Reader server stand-in listening on ${server.baseUrl}")
}
