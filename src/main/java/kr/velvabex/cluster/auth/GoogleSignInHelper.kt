/*
 * Runs Google sign-in through Credential Manager and turns every outcome into a
 * GoogleSignInResult. signIn builds a request holding one Sign in with Google option, waits up to
 * 45 seconds for the user's choice, and unpacks a Google ID token credential into Success.
 * Cancellation, no accounts, token parse failures and other exceptions become Cancelled or Error,
 * so callers never see a thrown exception. signOut clears stored credential state and ignores
 * failures.
 */
package kr.velvabex.cluster.auth

import android.content.Context
import android.util.Log
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.cancellation.CancellationException

/**
 * Credential Manager로 Google Sign-In을 수행하는 helper.
 *
 * - Activity context를 넘기면 Google 계정 선택 UI를 띄우고 ID Token을 받아온다.
 * - 한 번 호출하면 사용자가 계정을 고를 때까지(최대 45초) suspend.
 */
object GoogleSignInHelper {
    private const val TAG = "GoogleSignInHelper"

    suspend fun signIn(activityContext: Context): GoogleSignInResult {
        val webClientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"
        // Returns an Error before any Credential Manager work is done if the client ID is blank.
        if (webClientId.isBlank()) {
            return GoogleSignInResult.Error("Google Client ID가 설정되지 않았습니다.")
        }

        val credentialManager = CredentialManager.create(activityContext)

        val googleIdOption = GetSignInWithGoogleOption.Builder(webClientId)
            .build()

        val request = GetCredentialRequest.Builder()
            .addCredentialOption(googleIdOption)
            .build()

        try {
            // On expiry withTimeout throws TimeoutCancellationException, which only the final
            // Exception branch catches, so a timeout becomes an Error.
            val response: GetCredentialResponse = withTimeout(45_000) {
                credentialManager.getCredential(
                    context = activityContext,
                    request = request,
                )
            }
            val credential = response.credential
            // Only a CustomCredential of the Google ID token type is accepted; any other
            // credential falls through to the unsupported-format Error.
            if (credential is CustomCredential &&
                credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
                // createFrom can throw GoogleIdTokenParsingException, which the matching catch
                // below turns into an Error.
                val googleCred = GoogleIdTokenCredential.createFrom(credential.data)
                return GoogleSignInResult.Success(
                    idToken = googleCred.idToken,
                    email = googleCred.id,
                    displayName = googleCred.displayName,
                )
            }
            return GoogleSignInResult.Error("지원하지 않는 Google 자격 증명 형식입니다.")
        } catch (_: GetCredentialCancellationException) {
            // This branch and the NoCredentialException one must stay above the
            // GetCredentialException catch, since both are its subclasses and would otherwise be
            // caught there.
            return GoogleSignInResult.Cancelled
        } catch (e: NoCredentialException) {
            Log.w(TAG, "NoCredentialException: ${e.message}")
            return GoogleSignInResult.Error("기기에 로그인된 Google 계정을 찾을 수 없습니다. 설정에서 Google 계정을 먼저 등록해 주세요.")
        } catch (e: GoogleIdTokenParsingException) {
            Log.e(TAG, "GoogleIdTokenParsingException", e)
            return GoogleSignInResult.Error("Google 인증 토큰 분석에 실패했습니다.")
        } catch (e: GetCredentialException) {
            Log.e(TAG, "GetCredentialException: ${e.type} / ${e.message}", e)
            // Prefers the library's errorMessage, then the exception message, then a fixed
            // fallback text.
            return GoogleSignInResult.Error("Google 로그인 실패: ${e.errorMessage ?: e.message ?: "알 수 없는 오류"}")
        } catch (e: Exception) {
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            Log.e(TAG, "Unexpected Google Sign-In error", e)
            return GoogleSignInResult.Error("Google 로그인 중 오류가 발생했습니다: ${e.message}")
        }
    }

    suspend fun signOut(context: Context) {
        try {
            val manager = CredentialManager.create(context)
            // Any Throwable is swallowed, so signing out never fails for the caller.
            manager.clearCredentialState(ClearCredentialStateRequest())
        } catch (_: Throwable) {
            // best-effort
        }
    }
}
