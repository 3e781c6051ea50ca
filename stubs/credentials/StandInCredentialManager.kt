/*
 * A stand-in for the device's credential service (Credential Manager with Google's sign-in
 * provider), which cannot run on this host. It is a Robolectric shadow of the platform's
 * android.credentials.CredentialManager, the class androidx.credentials reaches on SDK 34 and
 * later, so it is installed only through the host: a test (or the start command) lists it in
 * @Config(shadows = ...) and calls install. The app's manifest and code never name it.
 * It answers every request with a Google ID token credential for the account it was given, in
 * the format the server stand-in accepts (ReaderServer.googleIdToken), or, with no account, the
 * cancellation a dismissed sheet gives.
 */
package stubcredentials

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.credentials.ICredentialManager
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.util.ReflectionHelpers
import stubserver.ReaderServer

/** The credential service stand-in; see [install]. */
@Implements(value = CredentialManager::class, minSdk = 34)
open class StandInCredentialManager {

    @Implementation
    protected fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        requests++
        val email = account
        executor.execute {
            if (email == null) {
                callback.onError(
                    GetCredentialException(GetCredentialException.TYPE_USER_CANCELED, "The sheet was dismissed."),
                )
            } else {
                // The bundle GoogleIdTokenCredential.createFrom reads, made by the library itself.
                val google = GoogleIdTokenCredential.Builder()
                    .setId(email)
                    .setIdToken(ReaderServer.googleIdToken(email))
                    .build()
                callback.onResult(GetCredentialResponse(Credential(google.type, google.data)))
            }
        }
    }

    companion object {
        @Volatile
        private var account: String? = null

        /** How many sign-in sheets were asked for since [install]. */
        @Volatile
        var requests = 0
            private set

        /**
         * Makes the platform service present (the system hands out a CredentialManager only when
         * its binder exists) and sets the answer: a token for [account], or when null the user
         * dismissing the sheet.
         */
        fun install(account: String?) {
            this.account = account
            requests = 0
            ShadowServiceManager.addBinderService(
                "credential",
                ICredentialManager::class.java,
                ReflectionHelpers.createNullProxy(ICredentialManager::class.java),
            )
        }
    }
}
