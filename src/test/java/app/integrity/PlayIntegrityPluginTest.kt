/*
 * Tests PlayIntegrityPlugin the way Flutter calls it, through PluginHost. verify decodes the
 * returned token as URL-safe Base64 JSON and checks that it carries the reply's nonce. verifyWith
 * puts mocked IntegrityManager instances in place for one call; they fail on chosen attempts and
 * record each nonce sent. Together the tests cover nonce format and uniqueness, passing a caller's
 * nonce through, notImplemented for other methods and after detach, and which failures are
 * retried.
 */
package app.integrity

import android.util.Base64
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Tasks
import com.google.android.play.core.integrity.IntegrityManager
import com.google.android.play.core.integrity.IntegrityTokenRequest
import com.google.android.play.core.integrity.IntegrityTokenResponse
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mockConstruction
import org.mockito.Mockito.withSettings
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayIntegrityPluginTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with a freshly attached
     * plug-in.
     */
    private val host = PluginHost()

    /** Sends verifyIntegrity, checks that the reply's token holds the reply's nonce, and gives that nonce. */
    private fun verify(arguments: Any? = null): String {
        val reply = host.call("verifyIntegrity", arguments).value as Map<*, *>
        val token = JSONObject(String(Base64.decode(reply["token"] as String, Base64.URL_SAFE)))
        assertEquals(reply["nonce"], token.getJSONObject("requestDetails").getString("nonce"))
        assertTrue(reply["timestamp"] is Long)
        return reply["nonce"] as String
    }

    @Test
    fun verifyIntegrityAnswersATokenForTheNonceItSends() {
        val nonce = verify()
        // 44 characters is the padded Base64 length of 32 bytes.
        assertTrue(nonce.matches(Regex("[A-Za-z0-9_=-]{44}")))
        assertNotEquals(nonce, verify())
        // A nonce the caller supplies comes back unchanged instead of a generated one.
        assertEquals("c2VydmVy", verify(mapOf("nonce" to "c2VydmVy")))
    }

    @Test
    fun otherMethodsAndCallsAfterDetachAreNotImplemented() {
        assertEquals("notImplemented", host.call("verifyDevice").value)
        host.detach()
        assertEquals("notImplemented", host.call("verifyIntegrity").value)
    }

    /** Attempt n fails with failures[n], or succeeds past their end. Gives the reply and the nonces sent. */
    private fun verifyWith(vararg failures: Exception): Pair<PluginHost.Reply, List<String>> {
        val nonces = mutableListOf<String>()
        // The answer applies to every method of the mocks. A call counts as attempt nonces.size,
        // so with one failure, attempt 1 gets failures[0] and attempt 2 succeeds with the token
        // "token".
        val settings = withSettings().defaultAnswer {
            nonces += it.getArgument<IntegrityTokenRequest>(0).nonce
            failures.getOrNull(nonces.size - 1)?.let { e -> Tasks.forException<IntegrityTokenResponse>(e) }
                ?: Tasks.forResult(IntegrityTokenResponse("token"))
        }
        // Only managers constructed inside this block are mocked, so the plug-in has to construct
        // its IntegrityManager during the call.
        mockConstruction(IntegrityManager::class.java, settings).use { return host.call("verifyIntegrity") to nonces }
    }

    @Test
    fun listedStatusCodesAreRetriedThreeTimes() {
        // One status 7 failure and then a success gives two sends, and the reply carries the nonce
        // of the attempt that succeeded.
        val (recovered, sent) = verifyWith(ApiException(Status(7)))
        assertEquals(2, sent.size)
        assertEquals(sent[1], (recovered.value as Map<*, *>)["nonce"])

        // Five failures allow only four attempts (the first plus three retries) before
        // INTEGRITY_ERROR is returned.
        val (failed, attempts) = verifyWith(*Array(5) { ApiException(Status(7)) })
        assertEquals(4, attempts.size)
        assertEquals("INTEGRITY_ERROR", failed.code)
        assertTrue(failed.message!!.startsWith("Failed to verify integrity:"))
    }

    @Test
    fun otherFailuresAreNotRetried() {
        // Status 8 and an exception that is not an ApiException both fail after a single attempt.
        for (failure in listOf(ApiException(Status(8)), IllegalStateException())) {
            val (reply, sent) = verifyWith(failure)
            assertEquals(1, sent.size)
            assertEquals("INTEGRITY_ERROR", reply.code)
        }
    }
}
