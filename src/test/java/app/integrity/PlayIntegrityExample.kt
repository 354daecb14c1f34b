package app.integrity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Calls the plug-in as a Flutter app does and prints each reply. */
@RunWith(RobolectricTestRunner::class)
class PlayIntegrityExample {
    @Test
    fun run() {
        val host = PluginHost()
        for (method in listOf("verifyIntegrity", "verifyIntegrity", "verifyDevice")) {
            println("$method -> ${host.call(method)}")
        }
        host.detach()
        println("verifyIntegrity after detach -> ${host.call("verifyIntegrity")}")
    }
}
