/*
 * Renders the account pane as one scrolling column whose body is picked by the current sign-in
 * stage. Each user action is wrapped as a suspend block and handed to submit, which runs the
 * account call. The only direct calls are cancelCode and dismissNotice, plus writes to the shared
 * error state.
 */
package io.github.lanleno.reader.account

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Content pane: the server notice (if any), then the body for the current auth [stage],
 * followed by the error text and informational message. Account actions are run through [submit].
 */
@Composable
internal fun AccountContent(
    padding: PaddingValues,
    submit: (suspend () -> Unit) -> Unit,
    account: SyncAccount,
    google: GoogleSignIn,
    context: Context,
    notice: String?,
    stage: SyncAccount.Stage,
    busy: Boolean,
    error: MutableState<String?>,
    info: String?,
    providers: AccountApi.Providers,
) {
    // The first padding applies the caller's insets before sizing and scrolling. The second sits
    // inside the scroll area, so the 24/16 dp margins scroll with the content.
    Column(
        modifier = Modifier
            .padding(padding)
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Null hides the notice entirely; an empty string would still emit an empty Text.
        if (notice != null) {
            Text(notice, color = MaterialTheme.colorScheme.error)
        }
        // onBack runs at once, clearing error before cancelCode, while the other actions go
        // through submit. Sign-in, register and Google first dismiss the notice so a stale server
        // message disappears. Google is offered only when providers enables it and the local
        // client reports it is configured.
        when (stage) {
            is SyncAccount.Stage.SignedIn ->
                SignedInContent(email = stage.email, busy = busy, onSignOut = { submit { account.signOut() } })
            is SyncAccount.Stage.AwaitingCode -> CodeContent(
                code = stage,
                busy = busy,
                onConfirm = { submit { account.confirm(it) } },
                onSetPassword = { code, pw -> submit { account.resetPassword(code, pw) } },
                onResend = { submit { account.resendCode() } },
                onBack = { error.value = null; account.cancelCode() },
            )
            is SyncAccount.Stage.SignedOut -> SignedOutContent(
                busy = busy,
                showGoogle = providers.google && google.isConfigured(),
                emailCodes = providers.emailCodes,
                onSignIn = { email, pw -> account.dismissNotice(); submit { account.signIn(email, pw) } },
                onCreate = { email, pw -> account.dismissNotice(); submit { account.createAccount(email, pw) } },
                onForgot = { email -> submit { account.forgotPassword(email) } },
                onGoogle = { account.dismissNotice(); submit { signInWithGoogle(context, account, google) } },
                onError = { error.value = it },
            )
        }
        // onError and onBack write this same state, so changing it recomposes this Text.
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        info?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
    }
}
