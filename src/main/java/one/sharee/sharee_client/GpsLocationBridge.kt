package one.sharee.sharee_client

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/** Hands the phone's GPS fix to Dart on the channel one.sharee.sharee_client/gps. */
class GpsLocationBridge(private val context: Context) {

    private var channel: MethodChannel? = null

    // Calls waiting for the next fix; all of them get the same one.
    private val waiting = mutableListOf<MethodChannel.Result>()

    private val locationManager: LocationManager
        get() = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    private val listener = LocationListener { location ->
        answerWaiting(
            mapOf(
                "latitude" to location.latitude,
                "longitude" to location.longitude,
                "accuracy" to location.accuracy.toDouble(),
            )
        )
    }

    fun register(messenger: BinaryMessenger) {
        channel = MethodChannel(messenger, CHANNEL).also {
            it.setMethodCallHandler { call, result ->
                if (call.method == "getCurrentLocation") getCurrentLocation(result) else result.notImplemented()
            }
        }
    }

    private fun getCurrentLocation(result: MethodChannel.Result) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            result.error("permission_denied", "ACCESS_FINE_LOCATION is not granted", null)
            return
        }
        // Updates are asked for once; a call that comes while a fix is awaited joins the wait.
        if (waiting.isEmpty()) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0f, listener, Looper.getMainLooper())
        }
        waiting += result
    }

    /** Stops the updates, answers each waiting call with null and removes the channel's handler. */
    fun detach() {
        answerWaiting(null)
        channel?.setMethodCallHandler(null)
        channel = null
    }

    private fun answerWaiting(value: Any?) {
        locationManager.removeUpdates(listener)
        val results = waiting.toList()
        waiting.clear()
        results.forEach { it.success(value) }
    }

    companion object {
        private const val CHANNEL = "one.sharee.sharee_client/gps"
    }
}
