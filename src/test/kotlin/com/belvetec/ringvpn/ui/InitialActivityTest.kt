/*
 * Exercises InitialActivity against a local HTTP handler that answers every /json/ lookup with
 * Germany. The cases cover picking a reachable server when none is chosen and keeping a stored
 * choice through a subscription refresh. They also cover the tap that asks for VPN permission and
 * then starts, shows and stops V2RayVpnService, and the tap's guards when nothing is chosen, the
 * device is offline or the chosen server is missing. State passes through the MMKV store "MAIN"
 * under SELECTED_SERVER and through the SharedPreferences named after the package (country,
 * selectedFlag).
 */
package com.belvetec.ringvpn.ui

import android.app.Activity
import android.content.Intent
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.belvetec.ringvpn.LocalHttp
import com.belvetec.ringvpn.R
import com.belvetec.ringvpn.ShadowVpnBuilder
import com.belvetec.ringvpn.closedPort
import com.belvetec.ringvpn.idleUntil
import com.belvetec.ringvpn.reachablePort
import com.belvetec.ringvpn.server
import com.belvetec.ringvpn.service.V2RayServiceManager
import com.belvetec.ringvpn.service.V2RayVpnService
import com.belvetec.ringvpn.setOnline
import com.belvetec.ringvpn.storeServer
import com.belvetec.ringvpn.storeSubscription
import com.belvetec.ringvpn.util.MessageUtil
import com.belvetec.ringvpn.util.MmkvManager
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class InitialActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every /json/ path answers Germany with code DE, so any server looked up resolves there;
     * other paths get null from the handler.
     */
    private fun germany() = LocalHttp { if (it.startsWith("/json/")) """{"country":"Germany","countryCode":"DE"}""" else null }

    @Test
    fun choosesTheReachableServerAndStoresTheChoice() = germany().use {
        // One server sits on a closed port and one on a reachable port, so the automatic choice
        // has to skip the unreachable one.
        storeServer("down", "localhost", closedPort())
        val up = storeServer("up", "127.0.0.1", reachablePort())
        val activity = Robolectric.buildActivity(InitialActivity::class.java).setup().get()
        // With nothing in SELECTED_SERVER, the activity picks a server on its own; the wait ends
        // once it settles on the reachable one.
        idleUntil { activity.selectedServer == up }
        assertEquals("Germany", activity.findViewById<TextView>(R.id.serverTv).text.toString())
        // The flag is compared by the resource it was created from, R.mipmap.de, which matches the
        // DE code from the lookup.
        assertEquals(R.mipmap.de, shadowOf(activity.findViewById<ImageView>(R.id.flag).drawable).createdFromResId)
        assertEquals(up, MMKV.mmkvWithID("MAIN").decodeString("SELECTED_SERVER"))
        // The choice is saved in two stores: the server key in MMKV, and the country name plus
        // flag resource in SharedPreferences.
        val preferences = app.getSharedPreferences(app.packageName, 0)
        assertEquals("Germany" to R.mipmap.de, preferences.getString("country", "") to preferences.getInt("selectedFlag", 0))
    }

    @Test
    fun keepsTheStoredChoiceThroughTheStartRefresh() = germany().use {
        // Two trojan links: the first is reachable and named fast, the second is on a closed port
        // and named chosen. The first refresh creates both servers.
        storeSubscription("s", "links", "trojan://pw@127.0.0.1:${reachablePort()}#fast\ntrojan://pw@localhost:${closedPort()}#chosen")
        var refreshes = 0
        SplashActivity.updateSubscriptions { refreshes++ }
        idleUntil { refreshes == 1 }
        val chosen = MmkvManager.decodeServerList().first { server(it).remarks == "chosen" }
        // Selecting the unreachable server together with a made-up country name proves that the
        // screen later shows the stored choice, not the fastest server or a fresh lookup, which
        // would give Germany.
        MMKV.mmkvWithID("MAIN").encode("SELECTED_SERVER", chosen)
        app.getSharedPreferences(app.packageName, 0).edit().putString("country", "Chosen").commit()
        // After the second refresh re-imports the subscription, the screen must still end on the
        // server named chosen.
        SplashActivity.updateSubscriptions { refreshes++ }
        idleUntil { refreshes == 2 }

        val activity = Robolectric.buildActivity(InitialActivity::class.java).setup().get()
        // The sleep gives background work started in onCreate time to run before one more drain,
        // so a late automatic choice would show up in the asserts.
        Thread.sleep(1000)
        idleUntil { true }
        assertEquals("Chosen", activity.findViewById<TextView>(R.id.serverTv).text.toString())
        assertEquals("chosen", server(activity.selectedServer).remarks)
    }

    @Test
    fun tapAsksForVpnPermissionConnectsAndDisconnects() = germany().use {
        MMKV.mmkvWithID("MAIN").encode("SELECTED_SERVER", storeServer("de", "de.example", 8443))
        val controller = Robolectric.buildActivity(InitialActivity::class.java).setup()
        val activity = controller.get()
        val tap = activity.findViewById<TextView>(R.id.tap)
        tap.performClick()
        val permission = shadowOf(activity).nextStartedActivityForResult
        // The first tap starts an activity for a result under request code 6351, the VPN
        // permission request.
        assertEquals(6351, permission.requestCode)
        // VpnService.prepare now returns null, meaning permission is held, so delivering RESULT_OK
        // lets the activity go on to connect.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(permission.intent, Activity.RESULT_OK, null)

        assertTrue(activity.findViewById<TextView>(R.id.connecting).isShown)
        tap.performClick()
        // While connecting, another tap only shows the Please wait toast.
        assertEquals("Please wait", ShadowToast.getTextOfLatestToast())
        val start = shadowOf(app).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, start.component?.className)
        // Building the service from the intent the activity started runs the real start path, so
        // the activity receives the success broadcast.
        val service = Robolectric.buildService(V2RayVpnService::class.java, start).create().startCommand(0, 1).get()
        idleUntil { tap.text == "Press to disconnect" }
        assertTrue(tap.isShown)
        // The connected state shows in three ways: the disconnect text, a visible tap and a green
        // background tint.
        assertEquals(ContextCompat.getColorStateList(app, R.color.colorGreen), tap.backgroundTintList)
        // The core config must carry the selected server's address and port.
        assertTrue(V2RayServiceManager.v2rayPoint.configureFileContent.contains(""""address":"de.example","port":8443"""))

        // Leaving and coming back: the service answers that it runs, and the screen stays connected
        shadowOf(app).clearBroadcastIntents()
        controller.pause().resume()
        // The broadcasts were cleared before the pause, so the RUNNING code found here comes from
        // this resume and not from the earlier start.
        idleUntil { shadowOf(app).broadcastIntents.any { it.getIntExtra("key", 0) == MessageUtil.MSG_STATE_RUNNING } }
        assertEquals("Press to disconnect", tap.text)

        // A tap while connected stops the core, the service stops itself, and the text returns to
        // Press to connect.
        tap.performClick()
        idleUntil { tap.text == "Press to connect" }
        assertFalse(V2RayServiceManager.v2rayPoint.isRunning)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun tapWithoutChoiceOfflineAndWithAFailedStart() {
        // Permission is granted up front, so every tap in this test reaches the activity's own
        // checks.
        ShadowVpnService.setPrepareResult(null)
        val activity = Robolectric.buildActivity(InitialActivity::class.java).setup().get()
        activity.findViewById<TextView>(R.id.tap).performClick()
        // With an empty selection the tap only shows a toast and starts no service.
        assertEquals("Please select server", ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(app).nextStartedService)

        activity.selectedServer = "chosen"
        setOnline(false)
        activity.findViewById<TextView>(R.id.tap).performClick()
        // When offline, a tap with a selection opens NoInternetActivity instead of connecting.
        assertEquals(NoInternetActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        // The chosen server is gone: the service reports a failed start and the tap shows again
        setOnline(true)
        MMKV.mmkvWithID("MAIN").encode("SELECTED_SERVER", "chosen")
        val tap = activity.findViewById<TextView>(R.id.tap)
        tap.performClick()
        // The tap hides itself as soon as the start is pending. It shows again only after the
        // service broadcasts the failure, and the connecting label is then hidden.
        assertFalse(tap.isShown)
        Robolectric.buildService(V2RayVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idleUntil { tap.isShown }
        assertFalse(activity.findViewById<TextView>(R.id.connecting).isShown)
    }
}
