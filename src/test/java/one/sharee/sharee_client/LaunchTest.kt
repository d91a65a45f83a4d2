package one.sharee.sharee_client

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: MainActivity launched from the manifest's launcher intent answers on both channels. */
@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test
    fun `launcher intent starts MainActivity and both channels answer`() {
        val activity = launch().get()
        assertEquals(listOf(null), activity.call(SHARE, "getAuthReturn").answers)
        // Without ACCESS_FINE_LOCATION the GPS bridge refuses.
        assertEquals(listOf("error:permission_denied"), activity.call(GPS, "getCurrentLocation").answers)
    }
}
