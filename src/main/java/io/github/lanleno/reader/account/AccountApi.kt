/*
 * Speaks the account part of the sync server's HTTP API (/v1/auth/...): which sign-in ways it
 * offers, email and password sign-up and sign-in, emailed codes, password reset, provider sign-in
 * and sign-out. Every call runs on Dispatchers.IO through call, which sends an optional JSON body,
 * reads the JSON answer and always disconnects in finally. A 2xx answer is returned; any other
 * answer becomes an AccountException from its JSON error body {"error": code, "message": text},
 * and a network failure becomes one with code "network".
 */
package io.github.lanleno.reader.account

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

/**
 * The account server's client. [baseUrl] is the server root shared with the sync client
 * (e.g. http://sync.example:3001); the /v1/auth path is appended. A signed-in answer is
 * {"token", "email"}.
 */
class AccountApi(private val baseUrl: String) {

    /** The sign-in ways the server offers. */
    data class Providers(val google: Boolean, val emailCodes: Boolean)

    suspend fun providers(): Providers {
        val o = call("GET", "/providers", null)
        return Providers(o.optBoolean("google", false), o.optBoolean("emailCodes", false))
    }

    /** Creates the account: the session, or null when the server emailed a confirmation code. */
    suspend fun signUp(email: String, password: String): AccountSessionInfo? {
        val o = call("POST", "/signup", JSONObject().put("email", email).put("password", password))
        return if (o.has("token")) session(o) else null
    }

    /** Fails with code "verification_required" while the address is unconfirmed. */
    suspend fun signIn(email: String, password: String): AccountSessionInfo =
        session(call("POST", "/signin", JSONObject().put("email", email).put("password", password)))

    /** Confirms the address with its emailed code and signs in. */
    suspend fun verify(email: String, code: String): AccountSessionInfo =
        session(call("POST", "/verify", JSONObject().put("email", email).put("code", code)))

    /** Emails the confirmation code again. */
    suspend fun resendCode(email: String) {
        call("POST", "/resend", JSONObject().put("email", email))
    }

    /** Emails a password reset code (the server answers the same whether or not the account exists). */
    suspend fun forgotPassword(email: String) {
        call("POST", "/forgot", JSONObject().put("email", email))
    }

    /** Sets a new password with the emailed reset code and signs in. */
    suspend fun resetPassword(email: String, code: String, newPassword: String): AccountSessionInfo =
        session(
            call(
                "POST",
                "/reset",
                JSONObject().put("email", email).put("code", code).put("password", newPassword),
            ),
        )

    /** Signs in with an ID token from [provider] (e.g. "google"); the server creates a new account. */
    suspend fun signInWithProvider(provider: String, idToken: String): AccountSessionInfo =
        session(call("POST", "/provider", JSONObject().put("provider", provider).put("idToken", idToken)))

    /** Revokes [token] on the server. */
    suspend fun signOut(token: String) {
        call("POST", "/signout", JSONObject(), token)
    }

    private fun session(o: JSONObject) =
        try {
            AccountSessionInfo(token = o.getString("token"), email = o.getString("email"))
        } catch (e: JSONException) {
            throw AccountException("server", "The server sent an answer Reader doesn't understand.")
        }

    /** Sends one request and returns its JSON answer; throws [AccountException] on every failure. */
    private suspend fun call(method: String, path: String, body: JSONObject?, token: String? = null): JSONObject =
        withContext(Dispatchers.IO) {
            val conn = try {
                URL(baseUrl.trimEnd('/') + "/v1/auth" + path).openConnection() as HttpURLConnection
            } catch (e: IOException) {
                throw unreachable()
            }
            try {
                conn.requestMethod = method
                conn.connectTimeout = TIMEOUT_MS
                conn.readTimeout = TIMEOUT_MS
                conn.setRequestProperty("Accept", "application/json")
                token?.let { conn.setRequestProperty("Authorization", "Bearer $it") }
                if (body != null) {
                    // Buffered, not streamed: a streamed request's 401 answer arrives without its
                    // body on the JDK's HttpURLConnection, and that body carries the error code.
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json")
                    conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                }
                val code = conn.responseCode
                // A 4xx/5xx answer has its body on errorStream, which may be null when it is empty.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
                val json = try {
                    JSONObject(text.ifBlank { "{}" })
                } catch (e: JSONException) {
                    JSONObject()
                }
                if (code !in 200..299) {
                    throw AccountException(
                        json.optString("error").ifBlank { "http_$code" },
                        json.optString("message").ifBlank { "The server answered HTTP $code." },
                    )
                }
                json
            } catch (e: IOException) {
                throw unreachable()
            } finally {
                conn.disconnect()
            }
        }

    private fun unreachable() =
        AccountException("network", "Couldn't reach the server. Check your connection and try again.")

    private companion object {
        const val TIMEOUT_MS = 10_000
    }
}
