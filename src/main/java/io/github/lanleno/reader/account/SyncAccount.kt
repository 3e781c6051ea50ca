/*
 * Keeps the account session for sync: it runs email/password, emailed-code and provider sign-in
 * against AccountApi and stores the resulting token and email in SharedPreferences so they survive
 * restarts. Each entry point cleans the email, calls the API, then either finishes through
 * signedIn or moves stage to AwaitingCode, remembering the email and the purpose. The code-taking
 * calls (confirm, resetPassword, resendCode) read that pending stage back, so they do nothing
 * unless the matching AwaitingCode is current. The in-memory session, the stored keys and stage
 * always change together, through signedIn and clear.
 */
package io.github.lanleno.reader.account

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The account session: signs you in and keeps you signed in (on-device) across app restarts.
 *
 * The email/password flows can leave you waiting for a code the server has emailed. This session
 * holds that state: an [AwaitingCode] stage the sign-in screen reads, and the calls that complete
 * it. Until they succeed you are [SignedOut][Stage.SignedOut]; nothing is stored until a sign-in
 * actually completes.
 */
class SyncAccount(
    private val api: AccountApi,
    private val prefs: SharedPreferences,
    /** Token used if no in-app sign-in exists. */
    private val fallbackToken: String = "",
    /** Called after a successful sign-in. */
    private val onSignedIn: () -> Unit = {},
) : AccountSession {

    /** Where the attempt stands — drives the sign-in screen. */
    sealed interface Stage {
        data object SignedOut : Stage

        /** We're waiting for a code sent by email; the screen shows the code field. */
        data class AwaitingCode(val email: String, val purpose: CodePurpose) : Stage

        /**
         * After a restart the email comes from prefs and is empty if that key was missing.
         */
        data class SignedIn(val email: String) : Stage
    }

    /** What the code we're waiting for is for. */
    enum class CodePurpose { ConfirmEmail, ResetPassword }

    // Written by signedIn and clear, read by token(), possibly from other threads. It must be
    // declared before _stage, because _stage's initializer reads it.
    @Volatile
    private var session: AccountSessionInfo? = load()

    // Only a stored session starts as SignedIn; a fallbackToken alone still starts as SignedOut.
    private val _stage = MutableStateFlow<Stage>(session?.let { Stage.SignedIn(it.email) } ?: Stage.SignedOut)
    val stage = _stage.asStateFlow()

    /**
     * One-line message shown on the sign-in screen, e.g. after the server stopped accepting our
     * token ([onUnauthorized]). Cleared by [dismissNotice] or a successful sign-in.
     */
    private val _notice = MutableStateFlow<String?>(null)
    val notice = _notice.asStateFlow()

    override val isSignedIn: Boolean get() = token() != null

    // A stored session's token wins; otherwise fallbackToken, with a blank one such as "  " giving
    // null. So isSignedIn can be true while stage is SignedOut.
    override fun token(): String? = session?.token ?: fallbackToken.ifBlank { null }

    /** Sign-in providers the server has enabled. */
    private val _providers = MutableStateFlow(AccountApi.Providers(false, false))
    val providers = _providers.asStateFlow()

    /** Fetch enabled providers; on failure the current value stays. */
    suspend fun loadProviders() {
        // Any exception is swallowed, leaving the last known providers, initially both false.
        runCatching { api.providers() }.onSuccess { _providers.value = it }
    }

    /**
     * Create an account. If the server returns no session, it has sent a confirmation code, so we
     * move to [AwaitingCode] and the screen asks for it. Otherwise you're signed in at once.
     */
    suspend fun createAccount(email: String, password: String) {
        val mail = clean(email)
        val signedIn = api.signUp(mail, password)
        if (signedIn != null) {
            signedIn(signedIn)
        } else {
            _stage.value = Stage.AwaitingCode(mail, CodePurpose.ConfirmEmail)
        }
    }

    /**
     * Sign back in. If the server answers that verification is required, the attempt moves to
     * [AwaitingCode]; any other failure throws [AccountException].
     */
    suspend fun signIn(email: String, password: String) {
        val mail = clean(email)
        try {
            signedIn(api.signIn(mail, password))
        } catch (e: AccountException) {
            // Only this error code turns into a code prompt; every other AccountException reaches
            // the caller.
            if (e.code == "verification_required") {
                _stage.value = Stage.AwaitingCode(mail, CodePurpose.ConfirmEmail)
            } else {
                throw e
            }
        }
    }

    /** Submit the emailed code for a pending email confirmation; signs you in on success. */
    suspend fun confirm(code: String) {
        // If there is no pending code, or it is for a reset, this returns silently. If verify
        // throws, the stage stays AwaitingCode so the user can retry.
        val pending = _stage.value as? Stage.AwaitingCode ?: return
        if (pending.purpose != CodePurpose.ConfirmEmail) return
        signedIn(api.verify(pending.email, code.trim()))
    }

    /** Ask the server to send the pending action's code again. */
    suspend fun resendCode() {
        val pending = _stage.value as? Stage.AwaitingCode ?: return
        when (pending.purpose) {
            // Resending a reset code just asks for another forgot-password email.
            CodePurpose.ConfirmEmail -> api.resendCode(pending.email)
            CodePurpose.ResetPassword -> api.forgotPassword(pending.email)
        }
    }

    /** Start a password reset: the server emails a code; move to [AwaitingCode] to ask for it. */
    suspend fun forgotPassword(email: String) {
        val mail = clean(email)
        // The stage changes only after the request succeeds; a throw leaves the stage as it was.
        api.forgotPassword(mail)
        _stage.value = Stage.AwaitingCode(mail, CodePurpose.ResetPassword)
    }

    /** Set a new password with the pending reset's code; signs you in (the server returns a session). */
    suspend fun resetPassword(code: String, newPassword: String) {
        val pending = _stage.value as? Stage.AwaitingCode ?: return
        if (pending.purpose != CodePurpose.ResetPassword) return
        signedIn(api.resetPassword(pending.email, code.trim(), newPassword))
    }

    /** Back out of an awaiting-code step without completing it (back to SignedOut). */
    fun cancelCode() {
        // Otherwise a no-op, so this never signs out a SignedIn user.
        if (_stage.value is Stage.AwaitingCode) _stage.value = Stage.SignedOut
    }

    /** Sign in with an already-retrieved provider ID token. */
    suspend fun signInWithProvider(provider: String, idToken: String) {
        signedIn(api.signInWithProvider(provider, idToken))
    }

    suspend fun signOut() {
        // The token is captured before clear() nulls the session. If the revoke call throws, the
        // device is already signed out.
        val t = session?.token
        clear()
        // Local state is cleared first; then the token is revoked on the server.
        if (t != null) api.signOut(t)
    }

    /**
     * The server stopped recognising our token. The session is dead, so drop to [Stage.SignedOut]
     * and tell the user why by filling [notice]. A no-op if already signed out, so repeated 401s
     * don't set the message again.
     */
    fun onUnauthorized() {
        // If only the fallbackToken is in use, there is no session, so no notice is shown.
        if (session == null) return
        clear()
        _notice.value = "You were signed out (your password changed, or you signed out everywhere). " +
            "Sign in again to keep syncing."
    }

    /** The sign-in screen has shown the pending [notice]; clear it so it isn't repeated. */
    fun dismissNotice() {
        _notice.value = null
    }

    // Memory and storage are updated before stage is emitted, so observers reacting to SignedIn
    // already see the new token; the callback runs last.
    private fun signedIn(info: AccountSessionInfo) {
        session = info
        save(info)
        _notice.value = null
        _stage.value = Stage.SignedIn(info.email)
        onSignedIn()
    }

    private fun clear() {
        session = null
        // commit() writes synchronously, so the removal is on disk before the stage changes.
        prefs.edit().remove(KEY_TOKEN).remove(KEY_EMAIL).commit()
        _stage.value = Stage.SignedOut
    }

    private fun load(): AccountSessionInfo? {
        // A missing or blank stored token counts as no session.
        val t = prefs.getString(KEY_TOKEN, null)?.ifBlank { null } ?: return null
        return AccountSessionInfo(token = t, email = prefs.getString(KEY_EMAIL, null) ?: "")
    }

    private fun save(info: AccountSessionInfo) {
        prefs.edit().putString(KEY_TOKEN, info.token).putString(KEY_EMAIL, info.email).commit()
    }

    private companion object {
        const val KEY_TOKEN = "token"
        const val KEY_EMAIL = "email"

        fun clean(email: String) = email.trim().lowercase()
    }
}
