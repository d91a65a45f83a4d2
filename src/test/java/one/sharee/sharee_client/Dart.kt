package one.sharee.sharee_client

import android.content.Intent
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

const val SHARE = "one.sharee.sharee_client/share"
const val GPS = "one.sharee.sharee_client/gps"

/** The Dart side's view of one call: every answer it got, in order. */
class Reply : MethodChannel.Result {
    val answers = mutableListOf<Any?>()
    override fun success(result: Any?) { answers += result }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answers += "error:$errorCode" }
    override fun notImplemented() { answers += "notImplemented" }
}

/** Starts MainActivity as Android does, by default from the launcher intent that the manifest declares. */
fun launch(intent: Intent? = null): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    val start = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, start).setup()
}

/** Calls [method] on [channel] as the Dart side would. */
fun MainActivity.call(channel: String, method: String, args: Map<String, String>? = null): Reply =
    Reply().also { flutterEngine.dartExecutor.binaryMessenger.send(channel, MethodCall(method, args), it) }
