/*
 * Stand-in for Google's sign-in service behind Credential Manager (the Play services account
 * chooser: a sign-in service, not rebuilt here). It is a Credential Manager provider: asked for a
 * Sign in with Google option, it answers with a Google ID token credential for the device's Google
 * account, whose ID token is the account's e-mail address (what the backend stand-in,
 * stubs/nas_server.py /api/v1/auth/google, takes as the token). With no account on the device it
 * answers NoCredentialException. Credential Manager finds it as it finds providers: a service in
 * the package whose meta-data androidx.credentials.CREDENTIAL_PROVIDER_KEY names this class.
 */
package standin.google

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialNoCreateOptionException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor

class GoogleAccountStandIn(@Suppress("UNUSED_PARAMETER") context: Context) : CredentialProvider {
    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val email = deviceAccount
        val asksGoogle = request.credentialOptions.any { it is GetSignInWithGoogleOption || it is GetGoogleIdOption }
        executor.execute {
            if (email == null || !asksGoogle) {
                callback.onError(NoCredentialException("no Google account on this device"))
            } else {
                val credential = GoogleIdTokenCredential.Builder()
                    .setId(email).setIdToken(email).setDisplayName(email.substringBefore('@')).build()
                callback.onResult(GetCredentialResponse(credential))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) = executor.execute { callback.onError(CreateCredentialNoCreateOptionException("sign-in only")) }

    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) = executor.execute { callback.onResult(null) }

    companion object {
        /** The Google account signed in on the device (null: none). */
        @Volatile @JvmStatic var deviceAccount: String? = null
    }
}
