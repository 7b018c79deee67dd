/*
 * Small helpers: Base64 for share links, URL checks and fetches, a connectivity check, and a stop
 * request to the VPN service sent as a broadcast.
 */
package com.belvetec.ringvpn.util

import android.content.Context
import android.net.ConnectivityManager
import android.util.Base64
import com.belvetec.ringvpn.BuildConfig
import java.net.HttpURLConnection
import java.net.IDN
import java.net.URI
import java.net.URL

object Utils {

    /**
     * NO_WRAP produces a single line, with no line breaks inserted.
     */
    fun encode(text: String): String = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    // Accepts the URL-safe alphabet and missing padding, as subscriptions use; "" when it can't decode
    fun decode(text: String?): String = try {
        // Mapping - and _ back to + and / first lets the standard decoder read URL-safe input.
        String(Base64.decode(text.orEmpty().trim().replace('-', '+').replace('_', '/'), Base64.DEFAULT))
    } catch (e: IllegalArgumentException) {
        ""
    }

    // Converts an internationalised host name of the url to its ASCII form
    fun idnToASCII(str: String): String {
        // URL throws on a malformed string, and the exception reaches the caller.
        val host = URL(str).host
        return str.replaceFirst(host, IDN.toASCII(host, IDN.ALLOW_UNASSIGNED))
    }

    fun isValidUrl(value: String?): Boolean = try {
        val uri = URI(value.orEmpty().trim())
        // The scheme check ignores case, so HTTPS passes; a URI without a host, such as
        // http:/path, fails.
        uri.scheme?.lowercase() in listOf("http", "https") && !uri.host.isNullOrEmpty()
    } catch (e: Exception) {
        false
    }

    // The body of the url, fetched with a user agent that names the app; throws when the fetch fails
    fun getUrlContentWithCustomUserAgent(urlStr: String?): String =
        fetch(urlStr.orEmpty(), 30000, "${BuildConfig.APPLICATION_ID}/${BuildConfig.VERSION_NAME}")

    // The body of an http GET, or "" when it fails
    fun getUrlContext(url: String, timeout: Int): String = try {
        fetch(url, timeout, null)
    } catch (e: Exception) {
        ""
    }

    /**
     * Caching is off, so each call reads a fresh body; an error status makes inputStream throw.
     */
    private fun fetch(url: String, timeout: Int, userAgent: String?): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = timeout
        conn.readTimeout = timeout
        conn.useCaches = false
        userAgent?.let { conn.setRequestProperty("User-Agent", it) }
        return try {
            conn.inputStream.use { it.bufferedReader().readText() }
        } finally {
            // disconnect runs even when reading fails.
            conn.disconnect()
        }
    }

    fun noInternetConnection(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null, which counts as offline.
        return manager.activeNetworkInfo?.isConnected != true
    }

    fun stopVService(context: Context) {
        // Only sends the request; a running service stops itself and replies with
        // MSG_STATE_STOP_SUCCESS.
        MessageUtil.sendMsg2Service(context, MessageUtil.MSG_STATE_STOP, "")
    }
}
