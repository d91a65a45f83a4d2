/*
 * Hosts the Flutter activity and serves a method channel through which Dart asks for share
 * actions, opening Telegram, picking a contact phone and reading an OAuth return link. A GPS
 * bridge is registered on the same engine messenger and detached on destroy. Return links from the
 * launch intent or from onNewIntent are pushed to Dart as onAuthReturn and also cached in
 * lastAuthReturn, so Dart can pull one once with getAuthReturn. Contact picking spans two calls:
 * the channel handler stores the pending result, and onActivityResult answers it. Each share
 * helper returns true when an activity launch did not fail.
 */
package one.sharee.sharee_client

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    /**
     * Channel result of the one contact pick in flight; null when none is pending.
     * onActivityResult answers it and clears it.
     */
    private var pendingContactResult: MethodChannel.Result? = null

    private var gpsBridge: GpsLocationBridge? = null

    // OAuth-возврат из Telegram.
    // Принимаем кастомную схему sharee-client и https-ссылку /tg-open/<nonce> с хостов AUTH_RETURN_HOSTS.
    private var shareChannel: MethodChannel? = null
    /**
     * Last recognized return URL as a string. Both delivery paths set it, and takeAuthReturn
     * clears it as it hands it out, so a pull returns it at most once.
     */
    private var lastAuthReturn: String? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The GPS bridge is built with this activity and registered on the same binary messenger
        // as the share channel.
        gpsBridge = GpsLocationBridge(this).also {
            it.register(flutterEngine.dartExecutor.binaryMessenger)
        }
        shareChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, CHANNEL).also {
            it.setMethodCallHandler { call, result ->
                when (call.method) {
                    "getAuthReturn" -> {
                        // Reads the activity's current intent, which onNewIntent replaces, so a
                        // link that arrived after launch is also found.
                        result.success(takeAuthReturn(intent))
                    }
                    "shareTelegram" -> {
                        // Missing arguments become empty strings rather than failing the call.
                        val url = call.argument<String>("url") ?: ""
                        val text = call.argument<String>("text") ?: ""
                        result.success(shareTelegram(url, text))
                    }
                    "shareWhatsApp" -> {
                        val text = call.argument<String>("text") ?: ""
                        result.success(shareWhatsApp(text))
                    }
                    "shareSms" -> {
                        val phone = call.argument<String>("phone") ?: ""
                        val text = call.argument<String>("text") ?: ""
                        result.success(shareSms(phone, text))
                    }
                    "openTelegram" -> {
                        val tgUrl = call.argument<String>("tg_url") ?: ""
                        val httpsUrl = call.argument<String>("https_url") ?: ""
                        result.success(openTelegramApp(tgUrl, httpsUrl))
                    }
                    "pickContactPhone" -> {
                        // Открываем системный picker контактов.
                        // результат идёт в onActivityResult; один запрос на раз.
                        if (pendingContactResult != null) {
                            // A second pick while one is pending is answered at once with null, so
                            // the first stored result is not overwritten and left without a reply.
                            result.success(null)
                            return@setMethodCallHandler
                        }
                        pendingContactResult = result
                        try {
                            val intent = Intent(
                                Intent.ACTION_PICK,
                                android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                            )
                            startActivityForResult(intent, REQ_PICK_CONTACT)
                        } catch (e: Exception) {
                            // If the picker cannot be started, the pending slot is freed so later
                            // picks are not refused, and Dart gets a pick_failed error.
                            pendingContactResult = null
                            result.error("pick_failed", e.message, null)
                        }
                    }
                    else -> result.notImplemented()
                }
            }
        }
        // Runs after the channel exists, so a return link in the launch intent can be pushed to
        // Dart; it also stays cached for a later getAuthReturn.
        deliverAuthReturn(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getAuthReturn calls see this intent rather than the launch one.
        setIntent(intent)
        deliverAuthReturn(intent)
    }

    /** Возвращает URL OAuth-возврата из intent (если есть) и сбрасывает кэш. */
    private fun takeAuthReturn(src: Intent?): String? {
        val uri = src?.data
        if (uri != null && isAuthReturn(uri)) {
            lastAuthReturn = uri.toString()
            // A matching link is copied into the cache and removed from the intent, so the same
            // intent yields it only once.
            src.data = null
        }
        val res = lastAuthReturn
        // Because the cache is cleared after the read, two getAuthReturn calls in a row give the
        // URL and then null.
        lastAuthReturn = null
        return res
    }

    /** Пушит OAuth-возврат в Dart, если канал уже создан. */
    private fun deliverAuthReturn(src: Intent?) {
        val uri = src?.data ?: return
        if (!isAuthReturn(uri)) return
        // The intent data is left in place here, so a later takeAuthReturn can still find the link
        // in it.
        lastAuthReturn = uri.toString()
        shareChannel?.invokeMethod("onAuthReturn", lastAuthReturn)
    }

    private fun isAuthReturn(uri: Uri): Boolean {
        val scheme = uri.scheme ?: return false
        // The custom scheme is accepted with any host and path. https needs a listed host and the
        // /tg-open/ prefix: path /tg-open/abc passes, while /tg-open does not.
        if (scheme == "sharee-client") return true
        if (scheme != "https") return false
        val host = uri.host ?: return false
        if (host !in AUTH_RETURN_HOSTS) return false
        val path = uri.path ?: return false
        return path.startsWith("/tg-open/")
    }

    override fun onDestroy() {
        // The bridge was built with this activity, so it is detached and the field cleared when
        // the activity is destroyed.
        gpsBridge?.detach()
        gpsBridge = null
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQ_PICK_CONTACT) return
        val pending = pendingContactResult
        // The slot is cleared before replying, so each pending result is answered at most once.
        pendingContactResult = null
        if (pending == null) return
        val uri = data?.data
        // A cancelled picker or a missing data URI answers null instead of an error.
        if (resultCode != android.app.Activity.RESULT_OK || uri == null) {
            pending.success(null); return
        }
        pending.success(readPhoneFromUri(uri))
    }

    private fun readPhoneFromUri(uri: Uri): String? {
        // Only the NUMBER column is requested, and the first row is read and trimmed. Null comes
        // back when the query gives no cursor, no rows or no such column.
        val cursor = contentResolver.query(
            uri,
            arrayOf(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER),
            null, null, null,
        )
        cursor?.use {
            if (it.moveToFirst()) {
                val idx = it.getColumnIndex(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER)
                if (idx >= 0) return it.getString(idx)?.trim()
            }
        }
        return null
    }

    private fun shareTelegram(url: String, text: String): Boolean {
        // Candidate links in order: msg_url with url and text when a URL is given, then msg with
        // text alone. The first one that launches wins, and both inputs blank gives false.
        val uris = mutableListOf<Uri>()
        if (url.isNotBlank()) {
            // Uri.Builder percent-encodes the query values, so text with spaces or & stays intact.
            uris += Uri.Builder().scheme("tg").authority("msg_url")
                .appendQueryParameter("url", url).appendQueryParameter("text", text).build()
        }
        if (text.isNotBlank()) {
            uris += Uri.Builder().scheme("tg").authority("msg")
                .appendQueryParameter("text", text).build()
        }
        for (uri in uris) {
            if (openTelegramApp(uri.toString())) return true
        }
        return false
    }

    private fun shareWhatsApp(text: String): Boolean {
        if (text.isBlank()) return false
        val packages = arrayOf("com.whatsapp", "com.whatsapp.w4b")
        val uri = Uri.Builder().scheme("whatsapp").authority("send")
            .appendQueryParameter("text", text).build()
        for (pkg in packages) {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                setPackage(pkg)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (launchIfResolvable(intent)) return true
        }
        for (pkg in packages) {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, text)
                setPackage(pkg)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            if (launchIfResolvable(intent)) return true
        }
        return false
    }

    private fun shareSms(phone: String, text: String): Boolean {
        val address = smsAddress(phone)
        // A phone with no digits gives an empty address, so the URI becomes smsto:?body= followed
        // by the encoded text.
        val uri = Uri.parse("smsto:$address?body=${Uri.encode(text)}")
        val intent = Intent(Intent.ACTION_SENDTO, uri).apply {
            putExtra("sms_body", text)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        // Unlike launchIfResolvable, there is no resolve check here; a missing SMS handler is
        // caught as ActivityNotFoundException.
        return try {
            startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    private fun smsAddress(raw: String): String {
        // Normalizes to +7 numbers. For example, 8 (912) 345-67-89 gives digits 89123456789 and
        // then +79123456789, ten digits such as 9123456789 get +7 prepended, and any other length
        // only gets a plus.
        val digits = raw.filter { it.isDigit() }
        if (digits.isEmpty()) return ""
        if (digits.length == 11 && (digits.startsWith("7") || digits.startsWith("8"))) {
            return "+7${digits.substring(1)}"
        }
        if (digits.length == 10) return "+7$digits"
        return "+$digits"
    }

    private fun launchIfResolvable(intent: Intent): Boolean {
        // Checks for a handler before starting, and still catches ActivityNotFoundException if the
        // start fails.
        if (intent.resolveActivity(packageManager) == null) return false
        return try {
            startActivity(intent)
            true
        } catch (_: ActivityNotFoundException) {
            false
        }
    }

    // https-ссылка идёт первой, затем tg-ссылка.
    private fun openTelegramApp(tgUrl: String, httpsUrl: String = ""): Boolean {
        // LinkedHashSet keeps the https-then-tg order and drops the tg link when both parse to
        // equal Uris.
        val deepLinks = LinkedHashSet<Uri>()
        if (httpsUrl.isNotBlank()) deepLinks += Uri.parse(httpsUrl)
        if (tgUrl.isNotBlank()) deepLinks += Uri.parse(tgUrl)
        if (deepLinks.isEmpty()) return false

        val telegramPackages = arrayOf(
            "org.telegram.messenger",
            "org.telegram.messenger.web",
            "org.telegram.messenger.beta",
            "org.telegram.plus",
            "org.thunderdog.challegram",
        )
        // Packages are tried in list order, and ones that are not installed are skipped. For each
        // package, every link is tried before moving on to the next package.
        for (pkg in telegramPackages) {
            if (!isAppInstalled(pkg)) continue
            for (uri in deepLinks) {
                val intent = Intent(Intent.ACTION_VIEW, uri).apply { setPackage(pkg) }
                if (launchExternal(intent, Intent.FLAG_ACTIVITY_NEW_TASK)) return true
            }
        }
        // Fallback: generic VIEW intent without a package
        for (uri in deepLinks) {
            // With no package set, the system resolves whichever app handles the link.
            val generic = Intent(Intent.ACTION_VIEW, uri)
            if (launchExternal(generic, Intent.FLAG_ACTIVITY_NEW_TASK)) return true
        }
        return false
    }

    private fun isAppInstalled(pkg: String): Boolean {
        return try {
            // getPackageInfo throws for an unknown package, and any exception is read as not
            // installed.
            packageManager.getPackageInfo(pkg, 0)
            true
        } catch (_: Exception) {
            false
        }
    }

    private fun launchExternal(intent: Intent, flags: Int): Boolean {
        // The flags are added to the caller's intent itself. Any exception from startActivity
        // counts as failure, not only ActivityNotFoundException.
        intent.addFlags(flags)
        return try {
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    companion object {
        private const val CHANNEL = "one.sharee.sharee_client/share"
        /**
         * Matched in onActivityResult to tell the contact picker's result apart from other
         * activity results.
         */
        private const val REQ_PICK_CONTACT = 4101
        // Хосты, чья https-ссылка /tg-open/<nonce> считается OAuth-возвратом из Telegram.
        private val AUTH_RETURN_HOSTS = setOf("api.app-host.example")
    }
}
