// Stand-in for Google Play's integrity service. It checks the nonce as the service does; its token
// vouches for nothing: it holds the request details alone, with no app, device or licensing verdict.
package com.google.android.play.core.integrity

import android.content.Context
import android.util.Base64
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

object IntegrityManagerFactory {
    fun create(context: Context) = IntegrityManager(context)
}

class IntegrityManager(private val context: Context) {
    fun requestIntegrityToken(request: IntegrityTokenRequest): Task<IntegrityTokenResponse> {
        // -13 is NONCE_IS_NOT_BASE64: the nonce must be web-safe Base64.
        if (!request.nonce.matches(Regex("[A-Za-z0-9_=-]*"))) return Tasks.forException(ApiException(Status(-13)))
        val details = JSONObject().put("requestPackageName", context.packageName)
            .put("nonce", request.nonce).put("timestampMillis", System.currentTimeMillis())
        val token = JSONObject().put("requestDetails", details).toString().toByteArray()
        return Tasks.forResult(IntegrityTokenResponse(Base64.encodeToString(token, Base64.URL_SAFE or Base64.NO_WRAP)))
    }
}

class IntegrityTokenRequest(val nonce: String) {
    class Builder {
        private var nonce = ""
        fun setNonce(nonce: String) = apply { this.nonce = nonce }
        fun build() = IntegrityTokenRequest(nonce)
    }

    companion object {
        fun builder() = Builder()
    }
}

class IntegrityTokenResponse(private val token: String) {
    fun token() = token
}
