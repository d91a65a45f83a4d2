/*
 * Drives GpsLocationBridge through a launched MainActivity's GPS channel and Robolectric's shadow
 * LocationManager. The first test has two calls wait on one GPS request, feeds one fix and checks
 * that both get the same map and that updates stop. The second checks that destroying the activity
 * answers a pending call with null and leaves the channel without a handler.
 */
package one.sharee.sharee_client

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// permission_denied is LaunchTest's GPS call.
@RunWith(RobolectricTestRunner::class)
class GpsLocationBridgeTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Without this grant getCurrentLocation answers permission_denied before requesting updates,
     * so no request would be recorded.
     */
    @Before
    fun grant() = shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

    @Test
    fun `the first fix answers every waiting call once`() {
        val activity = launch().get()
        val first = activity.call(GPS, "getCurrentLocation")
        // This call comes while the first still waits, so the list is non-empty and no second
        // request is made, which gives the count of 1 below.
        val second = activity.call(GPS, "getCurrentLocation")
        val locationManager = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        assertEquals(1, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).size)
        locationManager.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 55.75; longitude = 37.62; accuracy = 5f
        })
        // The listener was registered on the main looper, so the fix is only delivered once the
        // looper runs.
        shadowOf(Looper.getMainLooper()).idle()
        val fix = mapOf("latitude" to 55.75, "longitude" to 37.62, "accuracy" to 5.0)
        assertEquals(listOf(fix), first.answers)
        assertEquals(listOf(fix), second.answers)
        // answerWaiting removes the listener before answering, so no GPS request is left.
        assertEquals(0, locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).size)
    }

    @Test
    fun `destroying the activity answers a waiting call with null and removes the handler`() {
        val controller = launch()
        val waiting = controller.get().call(GPS, "getCurrentLocation")
        controller.destroy()
        assertEquals(listOf(null), waiting.answers)
        // With the handler removed, BinaryMessenger.send finds no handler for GPS and answers
        // notImplemented.
        assertEquals(listOf("notImplemented"), controller.get().call(GPS, "getCurrentLocation").answers)
    }
}
