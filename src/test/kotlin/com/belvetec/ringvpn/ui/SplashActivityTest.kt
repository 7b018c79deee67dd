/*
 * Covers the launch screen, which shows a banner AdView, refreshes every stored subscription and,
 * after a delay, opens InitialActivity. A served subscription is fetched over HTTP as URL-safe,
 * unpadded base64 of share links. A text subscription holds a link directly, and an empty one adds
 * nothing. A subscription whose content is a full JSON config becomes one custom server that keeps
 * that JSON. The stored helper reduces servers to remark, address and port, sorted by remark, so
 * the comparison does not depend on import order.
 */
package com.belvetec.ringvpn.ui

import android.os.Looper
import com.belvetec.ringvpn.LocalHttp
import com.belvetec.ringvpn.R
import com.belvetec.ringvpn.server
import com.belvetec.ringvpn.storeSubscription
import com.belvetec.ringvpn.idleUntil
import com.belvetec.ringvpn.BuildConfig
import com.belvetec.ringvpn.util.MmkvManager
import com.belvetec.ringvpn.util.Utils
import com.google.android.gms.ads.AdView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    /**
     * One share link each for vmess, vless and shadowsocks, with remarks vm, vl and "s s"; the
     * last remark is percent-encoded in its link.
     */
    private val links = listOf(
        "vmess://" + Utils.encode("""{"v":"2","ps":"vm","add":"vm.example","port":"443","id":"u1","aid":"0","net":"ws","path":"/w","tls":"tls"}"""),
        "vless://u2@vl.example:8443?security=reality&pbk=K&type=grpc&serviceName=g#vl",
        "ss://" + Utils.encode("aes-256-gcm:pw") + "@ss.example:8388#s%20s",
    )

    private fun stored() = MmkvManager.decodeServerList().map { server(it) }
        .map { Triple(it.remarks, it.proxyOutbound?.getServerAddress(), it.proxyOutbound?.getServerPort()) }.sortedBy { it.first }

    @Test
    fun launchRefreshesSubscriptionsShowsBannerAndOpensMainScreen() {
        // The served body is the links joined by newlines and base64 encoded, with + turned into -
        // and trailing = removed, so the import must accept that form.
        LocalHttp { if (it == "/sub") Utils.encode(links.joinToString("\n")).replace('+', '-').trimEnd('=') else null }.use { http ->
            storeSubscription("a", "served", http.url("/sub"))
            storeSubscription("b", "text", "trojan://pw@tr.example:443?sni=x#tr")
            storeSubscription("c", "empty", "")
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            assertTrue(splash.findViewById<FrameLayout>(R.id.adContainer).getChildAt(0) is AdView)
            // Four servers are expected: three from the served subscription and one from the text
            // subscription.
            idleUntil { MmkvManager.decodeServerList().size == 4 }
            assertEquals(
                listOf(Triple("s s", "ss.example", 8388), Triple("tr", "tr.example", 443), Triple("vl", "vl.example", 8443), Triple("vm", "vm.example", 443)),
                stored(),
            )
            // Exactly one request was made, and its User-Agent was the application id and version
            // name joined by a slash.
            assertEquals("${BuildConfig.APPLICATION_ID}/${BuildConfig.VERSION_NAME}", http.userAgents.single())

            // Six seconds of main-looper time let the delayed launch of the main screen run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            assertTrue(splash.isFinishing)
            assertEquals(InitialActivity::class.java.name, shadowOf(splash).nextStartedActivity.component?.className)

            // A second refresh replaces each subscription's servers
            var done = false
            SplashActivity.updateSubscriptions { done = true }
            idleUntil { done }
            // A count of four rather than eight shows that no duplicates were added.
            assertEquals(4, stored().size)
        }
    }

    @Test
    fun jsonSubscriptionBecomesOneCustomServer() {
        // The freedom outbound comes before the vless one, yet the address and port come from the
        // vless outbound, so the first outbound is not simply taken.
        val json = """{"outbounds":[{"protocol":"freedom","tag":"direct"},{"protocol":"vless","settings":{"vnext":[{"address":"c.example","port":2053,"users":[{"id":"u"}]}]}}]}"""
        storeSubscription("j", "custom", json)
        var done = false
        SplashActivity.updateSubscriptions { done = true }
        idleUntil { done }
        val config = server(MmkvManager.decodeServerList().single())
        assertEquals(Triple("custom", "c.example", 2053), Triple(config.remarks, config.proxyOutbound?.getServerAddress(), config.proxyOutbound?.getServerPort()))
        // fullConfig keeps the subscription text unchanged.
        assertEquals(json, config.fullConfig)
    }
}
