package app.integrity

import android.content.Context
import android.util.Base64
import android.util.Log
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.tasks.Task
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.IntegrityTokenResponse
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import java.security.SecureRandom
import java.util.UUID
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * A Flutter plugin that provides Play Integrity API functionality for Android.
 * This plugin handles requesting device integrity tokens from Google Play.
 */
class PlayIntegrityPlugin: FlutterPlugin, MethodCallHandler {

    private lateinit var channel: MethodChannel
    private lateinit var context: Context
    /**
     * SupervisorJob keeps one failed call from cancelling the others. The Main dispatcher means
     * replies to Flutter are sent from the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // This channel name must match the one used on the Dart side.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.pm.nutriliv/play_integrity")
        context = flutterPluginBinding.applicationContext
        channel.setMethodCallHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Cancels every request coroutine still running for this engine.
        scope.cancel()
        channel.setMethodCallHandler(null)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        if (call.method == "verifyIntegrity") {
            scope.launch {
                try {
                    result.success(requestIntegrityToken(call.argument<String>("nonce")))
                } catch (e: Exception) {
                    result.error(
                        "INTEGRITY_ERROR",
                        "Failed to verify integrity: ${e.message}",
                        mapOf(
                            "error" to (e.message ?: "Unknown error"),
                            "stackTrace" to e.stackTraceToString()
                        )
                    )
                }
            }
        } else {
            result.notImplemented()
        }
    }

    /**
     * Generates a cryptographically secure nonce for Play Integrity
     */
    private fun generateNonce(): String {
        return try {
            val random = SecureRandom()
            val bytes = ByteArray(32)
            random.nextBytes(bytes)
            // 32 random bytes encode to 44 web-safe Base64 characters; NO_WRAP keeps them on one line.
            Base64.encodeToString(bytes, Base64.NO_WRAP or Base64.URL_SAFE)
        } catch (e: Exception) {
            // Fallback to UUID if secure random fails
            Log.e("PlayIntegrityPlugin", "Failed to generate secure nonce", e)
            // The fallback nonce is a 36-character UUID string.
            UUID.randomUUID().toString()
        }
    }

    /**
     * Requests an integrity token from Google Play with retry logic
     * @param serverNonce The server's nonce, or null to make one
     * @param retryCount Number of retry attempts for transient failures
     * @return Map containing token, nonce, and timestamp
     */
    private suspend fun requestIntegrityToken(serverNonce: String?, retryCount: Int = 3): Map<String, Any> {
        // Each attempt resumes this continuation exactly once: from the success listener, the
        // failure listener, or the catch below when setup throws.
        return suspendCancellableCoroutine { continuation ->
            try {
                val integrityManager = IntegrityManagerFactory.create(context)
                // The server's nonce binds the token to its challenge; else a fresh nonce is made
                // for every attempt. The returned nonce always matches the token it was sent with.
                val nonce = serverNonce ?: generateNonce()

                val integrityTokenResponse: Task<IntegrityTokenResponse> =
                    integrityManager.requestIntegrityToken(
                        IntegrityTokenRequest.builder()
                            .setNonce(nonce) // Attach the nonce
                            .build()
                    )

                integrityTokenResponse
                    .addOnSuccessListener { response ->
                        val tokenData = mapOf(
                            "token" to response.token(),
                            "nonce" to nonce,
                            "timestamp" to System.currentTimeMillis()
                        )
                        // The timestamp records when the token arrived, not when it was requested.
                        continuation.resume(tokenData)
                    }
                    .addOnFailureListener { exception ->
                        // Handle retryable errors
                        if (retryCount > 0 && isRetryable(exception)) {
                            // Retry immediately with one attempt fewer
                            scope.launch {
                                try {
                                    continuation.resume(requestIntegrityToken(serverNonce, retryCount - 1))
                                } catch (e: Exception) {
                                    continuation.resumeWithException(e)
                                }
                            }
                        } else {
                            Log.e("PlayIntegrityPlugin", "Final failure in integrity check", exception)
                            continuation.resumeWithException(exception)
                        }
                    }
            } catch (e: Exception) {
                Log.e("PlayIntegrityPlugin", "Error requesting integrity token", e)
                continuation.resumeWithException(e)
            }
        }
    }

    /**
     * Determines if a failure is retryable
     * Checks for common transient error codes
     */
    private fun isRetryable(exception: Exception): Boolean {
        // Only an ApiException with one of the listed status codes is retried. Anything else fails
        // at once.
        return when (exception) {
            is ApiException -> {
                when (exception.statusCode) {
                    CommonStatusCodes.NETWORK_ERROR,
                    CommonStatusCodes.INTERRUPTED,
                    CommonStatusCodes.TIMEOUT,
                    CommonStatusCodes.CANCELED,
                    CommonStatusCodes.API_NOT_CONNECTED -> true
                    else -> false
                }
            }
            else -> false
        }
    }
}
