/*
 * Draws the account screen from three flows on SyncAccount (stage, providers and notice) and picks
 * one of three bodies by the current stage: signed in, code entry, or the signed-out form. Every
 * button that calls the account goes through the local submit helper. That helper owns the shared
 * busy, error and message state, so only one request runs at a time and failures show up as text.
 * The screen never sets the stage itself; it recomposes when the account publishes a new one. The
 * sub-forms keep their typed text with rememberSaveable, while busy, error and message use plain
 * remember.
 */
package io.github.lanleno.reader.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * The account screen: sign in, create an account, confirm an emailed code, reset a password,
 * or sign out.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(account: SyncAccount, google: GoogleSignIn, onBack: () -> Unit) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED and picks up
    // the latest value when it returns, so a stage change made in the background still shows.
    val stage by account.stage.collectAsStateWithLifecycle()
    val providers by account.providers.collectAsStateWithLifecycle()
    val notice by account.notice.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // These three values are shared by every stage body and held with remember, not
    // rememberSaveable, so a configuration change clears a shown error or hint and resets busy.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }

    // Where can we sign in? Asked from the account rather than assumed.
    LaunchedEffect(Unit) { account.loadProviders() }

    /** Run a submit, reporting failures as text and locking the form while the request is
     * in flight. */
    fun submit(action: suspend () -> Unit) {
        // The early return drops a second tap while a request is running, so two account calls
        // never overlap even if a button is still enabled for a frame.
        if (busy) return
        busy = true
        // Both texts are cleared before the new request, so an old failure or hint never sits next
        // to the result of the next one.
        error = null
        message = null
        scope.launch {
            try {
                // Any lines written after the account call inside an action run only when that
                // call returns without throwing.
                action()
            } catch (e: AccountException) {
                // An AccountException whose code is "cancelled" leaves error untouched, so backing
                // out of a flow shows nothing; any other code shows the exception's message.
                if (e.code != GoogleSignIn.CANCELLED) error = e.message
            } catch (e: CancellationException) {
                // Structured-concurrency bookkeeping is not a failure.
                throw e
            } catch (e: Exception) {
                // When the exception has no message the class name is used instead, so an
                // IOException thrown without a message shows "Something went wrong: IOException".
                error = "Something went wrong: ${e.message ?: e.javaClass.simpleName}"
            } finally {
                // Running in finally unlocks the form after success, failure and cancellation
                // alike; without it a failed request would leave every button disabled.
                busy = false
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Account") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The notice belongs to the account and is cleared through dismissNotice, unlike message
            // and error, which live only in this screen.
            notice?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant)
                TextButton(onClick = { account.dismissNotice() }) { Text("Dismiss") }
            }
            message?.let {
                Text(it, color = MaterialTheme.colorScheme.secondary)
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // Binding the stage to a local lets the branches smart-cast it, which a delegated
            // property read does not allow.
            when (val current = stage) {
                is SyncAccount.Stage.SignedIn -> SignedInContent(
                    email = current.email,
                    busy = busy,
                    onSignOut = { submit { account.signOut() } },
                )

                is SyncAccount.Stage.AwaitingCode -> CodeContent(
                    code = current,
                    busy = busy,
                    onConfirm = { code -> submit { account.confirm(code) } },
                    onSetPassword = { resetCode, newPassword ->
                        submit {
                            account.resetPassword(resetCode, newPassword)
                            // This runs only after resetPassword succeeds, and it drops any
                            // reset hint before the signed-in body appears.
                            message = null
                        }
                    },
                    onResend = { submit { account.resendCode() } },
                    onBack = { account.cancelCode() },
                )

                is SyncAccount.Stage.SignedOut -> SignedOutContent(
                    busy = busy,
                    showGoogle = providers.google,
                    emailCodes = providers.emailCodes,
                    onSignIn = { email, password ->
                        submit { account.signIn(email, password) }
                    },
                    onCreate = { email, password ->
                        submit { account.createAccount(email, password) }
                    },
                    onForgot = { email ->
                        submit {
                            account.forgotPassword(email)
                            // The hint is set only after forgotPassword returns, and its wording
                            // is the same whether or not the address has an account.
                            message = "If that account exists, we sent a code to $email. " +
                                "Enter it below with a new password."
                        }
                    },
                    onGoogle = {
                        submit { signInWithGoogle(context, account, google) }
                    },
                    onError = { error = it },
                )
            }

            // Progress indicator while a request is in flight.
            if (busy) {
                // This centred spinner appears below whichever stage body is shown, for as long as
                // busy is true.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                ) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterVertically))
                }
            }
        }
    }
}

/**
 * This minimum is shared by the create-account check, the field hints and the enabled rule for the
 * reset button.
 */
private const val MIN_PASSWORD = 8

@Composable
internal fun SignedInContent(email: String, busy: Boolean, onSignOut: () -> Unit) {
    Text("Signed in as", style = MaterialTheme.typography.labelLarge)
    // A blank email shows a generic label instead of an empty line.
    Text(email.ifEmpty { "your account" }, style = MaterialTheme.typography.titleMedium)
    Text(
        "Your books and your place in each one sync automatically with your other devices " +
            "signed in to this account. Books you add here are uploaded, and books added elsewhere " +
            "download to this device.",
        style = MaterialTheme.typography.bodyMedium,
    )
    OutlinedButton(
        onClick = onSignOut,
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
    ) { Text("Sign out") }
}

/**
 * Chooses which flow the signed-out form runs; Forgot hides the password field and the Google
 * button.
 */
@Composable
internal fun SignedOutContent(
    busy: Boolean,
    showGoogle: Boolean,
    emailCodes: Boolean,
    onSignIn: (String, String) -> Unit,
    onCreate: (String, String) -> Unit,
    onForgot: (String) -> Unit,
    onGoogle: () -> Unit,
    onError: (String) -> Unit,
) {
    // The mode and both fields survive configuration changes, and the fields are kept across mode
    // switches, so moving from Sign in to Create keeps the typed address.
    var mode by rememberSaveable { mutableStateOf(SignedOutMode.SignIn) }
    var email by rememberSaveable { mutableStateOf("") }
    var password by rememberSaveable { mutableStateOf("") }

    val subtitle = when (mode) {
        SignedOutMode.SignIn ->
            "Sign in to sync your books and reading positions with your other devices."

        SignedOutMode.Create ->
            if (emailCodes) {
                "Create an account. We'll email you a code to confirm the address."
            } else {
                "Create an account to sync your books and reading positions with your other devices."
            }

        SignedOutMode.Forgot -> "Enter your email and we'll send a code to set a new password."
    }
    Text(subtitle, style = MaterialTheme.typography.bodyMedium)

    OutlinedTextField(
        value = email,
        onValueChange = { email = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Email") },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Next,
        ),
        singleLine = true,
    )
    if (mode != SignedOutMode.Forgot) {
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            supportingText = if (mode == SignedOutMode.Create) {
                { Text("At least $MIN_PASSWORD characters. Your device can suggest a strong one.") }
            } else {
                null
            },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
            singleLine = true,
        )
    }

    Button(
        onClick = {
            val trimmed = email.trim()
            when {
                !trimmed.contains('@') -> onError("Enter your email address.")
                mode == SignedOutMode.Forgot -> onForgot(trimmed)
                password.isEmpty() -> onError("Enter your password.")
                // This length check applies only to Create, so a 7-character password is rejected
                // here and an 8-character one goes on to onCreate, while sign-in accepts any
                // non-empty password.
                mode == SignedOutMode.Create && password.length < MIN_PASSWORD ->
                    onError("Use at least $MIN_PASSWORD characters for the password.")

                mode == SignedOutMode.Create -> onCreate(trimmed, password)
                else -> onSignIn(trimmed, password)
            }
        },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
    ) {
        val label = when (mode) {
            SignedOutMode.SignIn -> "Sign in"
            SignedOutMode.Create -> "Create account"
            SignedOutMode.Forgot -> "Send reset code"
        }
        // While busy, the button shows a spinner in place of its label and is disabled.
        if (busy) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterVertically))
        } else {
            Text(label)
        }
    }

    // Password recovery sends a code over email, so it requires email delivery.
    when (mode) {
        SignedOutMode.SignIn -> {
            // The Forgot link appears only when the account reports email codes, because recovery
            // depends on an emailed code.
            if (emailCodes) {
                TextButton(onClick = { mode = SignedOutMode.Forgot }) { Text("Forgot password?") }
            }
            TextButton(onClick = { mode = SignedOutMode.Create }) {
                Text("Don't have an account? Create one")
            }
        }

        else -> TextButton(onClick = { mode = SignedOutMode.SignIn }) {
            Text("Already have an account? Sign in")
        }
    }

    // Google sign-in is offered only when the server supports it, and not while resetting a password.
    if (showGoogle && mode != SignedOutMode.Forgot) {
        HorizontalDivider()
        OutlinedButton(
            onClick = onGoogle,
            enabled = !busy,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Continue with Google") }
    }
}

@Composable
internal fun CodeContent(
    code: SyncAccount.Stage.AwaitingCode,
    busy: Boolean,
    onConfirm: (String) -> Unit,
    onSetPassword: (String, String) -> Unit,
    onResend: () -> Unit,
    onBack: () -> Unit,
) {
    // The code and the new password survive configuration changes while the stage stays
    // AwaitingCode.
    var digits by rememberSaveable { mutableStateOf("") }
    var newPassword by rememberSaveable { mutableStateOf("") }
    // The code's purpose decides whether the form confirms an address or sets a new password.
    val resetting = code.purpose == SyncAccount.CodePurpose.ResetPassword

    Text(
        buildString {
            append("We emailed a 6-digit code to ")
            append(code.email)
            append(". ")
            append(
                if (resetting) {
                    "Enter it with a new password."
                } else {
                    "Enter it to confirm your account."
                },
            )
        },
        style = MaterialTheme.typography.bodyMedium,
    )

    OutlinedTextField(
        value = digits,
        onValueChange = { value -> digits = value.filter { it.isDigit() }.take(6) },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("6-digit code") },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.NumberPassword,
            imeAction = ImeAction.Done,
        ),
        singleLine = true,
    )
    if (resetting) {
        OutlinedTextField(
            value = newPassword,
            onValueChange = { newPassword = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("New password") },
            supportingText = { Text("At least $MIN_PASSWORD characters.") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Password,
                imeAction = ImeAction.Done,
            ),
            singleLine = true,
        )
    }

    // The button is enabled only with exactly six digits and, when resetting, a new password of at
    // least MIN_PASSWORD characters. Six digits with a 7-character password stays disabled, which
    // makes this the only length check on the reset path.
    Button(
        onClick = {
            if (resetting) onSetPassword(digits, newPassword) else onConfirm(digits)
        },
        enabled = !busy &&
            digits.length == 6 &&
            (!resetting || newPassword.length >= MIN_PASSWORD),
        modifier = Modifier.fillMaxWidth(),
    ) { Text(if (resetting) "Set password and sign in" else "Confirm") }

    Spacer(Modifier.height(4.dp))
    // Resend goes through submit, so its errors show like any other request's.
    TextButton(onClick = onResend, enabled = !busy) { Text("Resend code") }
    // Back calls cancelCode directly, not through submit. It is disabled while busy so the stage
    // cannot change under a running request.
    TextButton(onClick = onBack, enabled = !busy) { Text("Back") }
}
