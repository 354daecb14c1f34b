/*
 * Connects a PlayIntegrityPlugin to an in-process BinaryMessenger so tests can send method calls
 * and read replies synchronously. The plug-in attaches on construction, call sends on the
 * plug-in's channel and then idles the main looper, and Reply records whatever the plug-in
 * answers.
 */
package app.integrity

import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does the Flutter engine's part: attaches a PlayIntegrityPlugin and sends calls on its channel. */
class PluginHost {
    private val plugin = PlayIntegrityPlugin()
    private val messenger = BinaryMessenger()
    private val binding = FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)

    /**
     * Attaching here lets the plug-in register its handler; without it, every call would answer
     * notImplemented.
     */
    init { plugin.onAttachedToEngine(binding) }

    fun detach() = plugin.onDetachedFromEngine(binding)

    /** Sends [method] with [arguments], then runs the main looper until its reply is in. */
    fun call(method: String, arguments: Any? = null) = Reply().also {
        // This name must match the channel the plug-in registers, or the messenger answers
        // notImplemented.
        messenger.send("com.pm.nutriliv/play_integrity", MethodCall(method, arguments), it)
        // Runs whatever the plug-in posted to the main looper, such as Task listeners, so the
        // reply is recorded before call returns.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * An error leaves value null, and notImplemented is stored as the string "notImplemented".
     */
    class Reply : MethodChannel.Result {
        var value: Any? = null
        var code: String? = null
        var message: String? = null
        override fun success(result: Any?) { value = result }
        override fun notImplemented() { value = "notImplemented" }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            code = errorCode; message = errorMessage
        }
        override fun toString() = code?.let { "$it: $message" } ?: "$value"
    }
}
