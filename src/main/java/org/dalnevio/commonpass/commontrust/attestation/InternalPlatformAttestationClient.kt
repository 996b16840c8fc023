/*
 * Runs a device attestation in three steps: it fetches a nonce JWT through a suspend function
 * supplied by the caller, has SafetyNet attest the nonce taken from that JWT, then posts the nonce
 * JWT together with the SafetyNet JWS to api/v1/attestation/attest. The token the server returns
 * is wrapped in an AuthState. The SafetyNet API works through callbacks, so startAttestation
 * bridges it into a coroutine, and attest suspends until a Play services listener fires. A failure
 * in the Play services check, in nonce parsing or in SafetyNet comes out of attest as an
 * exception.
 */
package org.dalnevio.commonpass.commontrust.attestation

import android.content.Context
import android.util.Log
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.safetynet.SafetyNet
import com.google.android.gms.safetynet.SafetyNetClient
import io.ktor.client.HttpClient
import io.ktor.client.request.post
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine
import kotlin.reflect.KSuspendFunction0
import org.dalnevio.commonpass.CompressionHelper

class InternalPlatformAttestationClient(
    private val context: Context
) {

    companion object {
        private const val PATH_SEGMENT_API = "api"
        private const val PATH_SEGMENT_VERSION = "v1"
        private const val PATH_SEGMENT_ATTESTATION = "attestation"
        private const val PATH_SEGMENT_ATTEST = "attest"
        private val TAG = InternalPlatformAttestationClient::class.java.simpleName

        /**
         * If Play services is missing, or older than this version code, attestation fails before
         * SafetyNet is called.
         */
        private const val MINIMUM_GOOGLE_PLAY_SERVICES_VERSION = 13_000_000
    }

    private val safetyNetClient: SafetyNetClient = SafetyNet.getClient(context)

    /**
     * The steps run strictly in order, and the same nonce JWT is passed to both SafetyNet and the
     * completion request.
     */
    suspend fun attest(
        httpClient: HttpClient,
        nonceFetcher: KSuspendFunction0<FetchNonceResponse>,
    ): AuthState {
        val nonceResponse = nonceFetcher()
        Log.d(TAG, "Got nonce for attestation ${nonceResponse.nonceJWT}")

        val jws = startAttestation(nonceResponse.nonceJWT)
        val completeResponse = completeAttestation(
            httpClient = httpClient,
            requestBody = CompleteAttestationRequest(
                nonceJWT = nonceResponse.nonceJWT,
                appAttestationJWT = jws
            )
        )
        return AuthState(
            attestationToken = completeResponse.attestationToken,
        )
    }

    private suspend fun startAttestation(nonceJwt: String): String {
        return suspendCoroutine { cont ->
            performSafetyNetAttestation(nonceJwt) { attestationJWS, error ->
                if (attestationJWS != null) {
                    cont.resume(attestationJWS)
                } else {
                    // A null JWS with no error becomes an IllegalArgumentException, so every
                    // callback resumes the coroutine with either a value or an exception.
                    cont.resumeWithException(error ?: IllegalArgumentException("Empty attestation response"))
                }
            }
        }
    }

    private fun performSafetyNetAttestation(
        nonceJwt: String,
        completionHandler: (String?, Exception?) -> Unit
    ) {

        val apiAvailability = GoogleApiAvailability.getInstance()
        // Any availability result other than SUCCESS ends attestation with an error and never
        // reaches SafetyNet.
        if (apiAvailability.isGooglePlayServicesAvailable(context, MINIMUM_GOOGLE_PLAY_SERVICES_VERSION)
            != com.google.android.gms.common.ConnectionResult.SUCCESS) {
            completionHandler.invoke(null, Exception("Invalid configuration"))
            return
        }

        // SafetyNet gets the nonce extracted from the JWT, not the whole JWT, as the UTF-8 bytes
        // that toByteArray produces by default.
        val nonce = CompressionHelper.getNonceFromJWT(nonceJwt)
        if (nonce == null) {
            completionHandler.invoke(null, Exception("Invalid nonce jwt"))
            return
        }

        safetyNetClient
            .attest(nonce.toByteArray(), "YOUR_SAFETYNET_API_KEY")
            .addOnSuccessListener { response -> completionHandler.invoke(response.jwsResult, null) }
            .addOnFailureListener { e -> completionHandler.invoke(null, e) }
    }

    private suspend fun completeAttestation(
        httpClient: HttpClient,
        requestBody: CompleteAttestationRequest
    ): CompleteAttestationResponse {

        return httpClient.post<CompleteAttestationResponse> {
            url {
                // The path segments are appended in order, giving api/v1/attestation/attest
                // relative to the client's configured base URL.
                path(PATH_SEGMENT_API, PATH_SEGMENT_VERSION, PATH_SEGMENT_ATTESTATION, PATH_SEGMENT_ATTEST)
            }
            body = requestBody
        }
    }
}
