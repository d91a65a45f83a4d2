/*
 * Plays the Dart side of MainActivity's share channel through call() and checks what Robolectric
 * records: activities started, intents resolved and pushes in sentToDart. It covers the auth
 * return, which is both pushed to Dart and pulled with getAuthReturn, the share and open methods
 * with their encoded links and SMS number rules, and the contact pick flow, which reads a number
 * from a fake provider. Packages, filters and providers are set up in the shadow package manager
 * before the call that needs them.
 */
package one.sharee.sharee_client

import android.app.Activity
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareChannelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy, so a test can register a provider before the activity is first used; the first test
     * makes its own launches instead.
     */
    private val activity by lazy { launch().get() }

    /**
     * A PackageInfo with only a package name is enough for the shadow package manager to list that
     * package as installed.
     */
    private fun install(pkg: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })

    /**
     * Takes the next started intent off the shadow queue, so it is null when nothing was started
     * since the last read.
     */
    private fun started(): Intent? = shadowOf(activity).nextStartedActivity

    private fun view(url: String) = Intent(Intent.ACTION_VIEW, Uri.parse(url))

    @Test
    fun `OAuth return is pushed on cold start and on a new intent, other links are not`() {
        val coldStart = "sharee-client://auth?token=t1"
        val tgOpen = "https://api.app-host.example/tg-open/n1"
        // Both links must resolve to MainActivity through the manifest's filters, or the VIEW
        // intents below would never reach it.
        for (url in listOf(coldStart, tgOpen)) {
            assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(view(url), 0)!!.activityInfo.name)
        }
        val controller = launch(view(coldStart))
        val main = controller.get()
        // A live list, so the assertions after newIntent see its later pushes.
        val sent = main.flutterEngine.dartExecutor.binaryMessenger.sentToDart
        // Each entry is nested as (channel to method) to argument.
        assertEquals(listOf(SHARE to "onAuthReturn" to coldStart), sent.map { it.first to it.second.method to it.second.arguments })
        assertEquals(listOf(coldStart), main.call(SHARE, "getAuthReturn").answers)
        // The stored return is consumed by the first read, so the second read answers null.
        assertEquals(listOf(null), main.call(SHARE, "getAuthReturn").answers)

        // A matching link on a new intent is pushed again and also stored for getAuthReturn.
        controller.newIntent(view(tgOpen))
        assertEquals(tgOpen, sent.last().second.arguments)
        assertEquals(listOf(tgOpen), main.call(SHARE, "getAuthReturn").answers)

        controller.newIntent(view("https://other.example/tg-open/n2"))
        controller.newIntent(view("https://api.app-host.example/other/n3"))
        // Neither the other host nor the other path is pushed, so only the two earlier pushes
        // remain.
        assertEquals(2, sent.size)
    }

    @Test
    fun `shareTelegram opens msg_url in the installed Telegram, blank url and text do nothing`() {
        install("org.telegram.messenger")
        assertEquals(listOf(true), activity.call(SHARE, "shareTelegram", mapOf("url" to "https://a.example/x", "text" to "hi")).answers)
        val intent = started()!!
        assertEquals("org.telegram.messenger", intent.`package`)
        // The url argument is percent-encoded into the query, while the plain text needs no
        // encoding.
        assertEquals("tg://msg_url?url=https%3A%2F%2Fa.example%2Fx&text=hi", intent.dataString)
        // A blank url answers false, and started() below confirms that nothing was launched.
        assertEquals(listOf(false), activity.call(SHARE, "shareTelegram", mapOf("url" to " ", "text" to "")).answers)
        assertNull(started())
    }

    @Test
    fun `shareWhatsApp sends where whatsapp send resolves, else false`() {
        val args = mapOf("text" to "hi there")
        assertEquals(listOf(false), activity.call(SHARE, "shareWhatsApp", args).answers)
        val whatsApp = ComponentName("com.whatsapp", "com.whatsapp.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(whatsApp)
        // Implicit VIEW intents only match filters with CATEGORY_DEFAULT, so the filter needs it
        // together with the scheme to resolve.
        shadowOf(app.packageManager).addIntentFilterForActivity(whatsApp, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("whatsapp")
        })
        assertEquals(listOf(true), activity.call(SHARE, "shareWhatsApp", args).answers)
        val intent = started()!!
        assertEquals("com.whatsapp", intent.`package`)
        // The space in the text is encoded as %20.
        assertEquals("whatsapp://send?text=hi%20there", intent.dataString)
    }

    private fun sms(phone: String): Intent {
        assertEquals(listOf(true), activity.call(SHARE, "shareSms", mapOf("phone" to phone, "text" to "hi there")).answers)
        return started()!!
    }

    @Test
    fun `shareSms fills the Russian number, the body and both extras`() {
        // Trace: the digits are 89123456789, eleven of them with a leading 8, so the 8 becomes 7
        // and a plus is added, giving +79123456789.
        val intent = sms("8 (912) 345-67-89")
        assertEquals(Intent.ACTION_SENDTO, intent.action)
        assertEquals("smsto:+79123456789?body=hi%20there", intent.dataString)
        assertEquals("hi there", intent.getStringExtra("sms_body"))
        assertEquals("hi there", intent.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun `shareSms number rules`() {
        // Ten digits get +7 in front.
        assertEquals("smsto:+79123456789?body=hi%20there", sms("912 345 67 89").dataString)
        // A number that already has a plus keeps its own digits.
        assertEquals("smsto:+380123456789?body=hi%20there", sms("+380 12 345 67 89").dataString)
        // Input with no digits leaves the recipient empty, yet the body is still sent and the call
        // answers true.
        assertEquals("smsto:?body=hi%20there", sms("none").dataString)
    }

    @Test
    fun `shareSms without an SMS app answers false`() {
        // With checkActivities on, starting an activity that nothing resolves throws, so shareSms
        // answers false.
        shadowOf(app).checkActivities(true)
        assertEquals(listOf(false), activity.call(SHARE, "shareSms", mapOf("phone" to "9123456789", "text" to "hi")).answers)
    }

    @Test
    fun `openTelegram tries the https link first, in the first installed Telegram, else generic`() {
        val args = mapOf("tg_url" to "tg://resolve?domain=sharee", "https_url" to "https://t.me/sharee")
        assertEquals(listOf(true), activity.call(SHARE, "openTelegram", args).answers)
        var intent = started()!!
        // With no matching package installed, the https link opens with no package set.
        assertEquals(null to "https://t.me/sharee", intent.`package` to intent.dataString)

        // Although this package is installed first, the expected target is the one installed after
        // it, so the choice does not follow install order.
        install("org.thunderdog.challegram")
        install("org.telegram.messenger.web")
        assertEquals(listOf(true), activity.call(SHARE, "openTelegram", args).answers)
        intent = started()!!
        assertEquals("org.telegram.messenger.web" to "https://t.me/sharee", intent.`package` to intent.dataString)

        // With both links empty, nothing is opened and the call answers false.
        assertEquals(listOf(false), activity.call(SHARE, "openTelegram", mapOf("tg_url" to "", "https_url" to "")).answers)
    }

    /**
     * Answers every query with one row whose number has spaces around it; the test expects the
     * answer to come back trimmed.
     */
    class PhoneProvider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
            MatrixCursor(arrayOf(Phone.NUMBER)).apply { addRow(arrayOf(" +7 912 345-67-89 ")) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun `pickContactPhone answers the picked number, null on cancel and while busy`() {
        // Registered under the authority that the picked URI below names, so the query reaches
        // this provider.
        Robolectric.setupContentProvider(PhoneProvider::class.java, "contacts.test")
        val cancelled = activity.call(SHARE, "pickContactPhone")
        val pick = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK to Phone.CONTENT_URI, pick.action to pick.data)
        // A pick that arrives while another is pending is answered null at once.
        assertEquals(listOf(null), activity.call(SHARE, "pickContactPhone").answers)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(null), cancelled.answers)

        val picked = activity.call(SHARE, "pickContactPhone")
        // The result is delivered for the same pick intent; the expected answer is the provider's
        // number without its outer spaces.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://contacts.test/1")))
        assertEquals(listOf("+7 912 345-67-89"), picked.answers)
    }

    @Test
    fun `an unknown method answers notImplemented`() {
        assertEquals(listOf("notImplemented"), activity.call(SHARE, "shareFax").answers)
    }
}
