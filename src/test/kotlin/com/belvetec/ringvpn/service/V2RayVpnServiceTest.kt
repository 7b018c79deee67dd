/*
 * Drives V2RayVpnService under Robolectric the way the app starts it.
 * V2RayServiceManager.startV2Ray queues a start intent, and the test builds the service from that
 * intent, runs onStartCommand and drains the main looper. It then reads the state codes broadcast
 * under MessageUtil.ACTION_ACTIVITY. One case checks that a stored custom JSON reaches the core
 * unchanged and that the start succeeds. The other runs without the ShadowVpnBuilder shadow and
 * checks that the start reports failure, leaves the core stopped and makes the service stop
 * itself.
 */
package com.belvetec.ringvpn.service

import android.content.Intent
import com.belvetec.ringvpn.ShadowVpnBuilder
import com.belvetec.ringvpn.idleUntil
import com.belvetec.ringvpn.storeServer
import com.belvetec.ringvpn.util.AngConfigManager
import com.belvetec.ringvpn.util.MessageUtil
import com.belvetec.ringvpn.util.MmkvManager
import com.belvetec.ringvpn.util.Utils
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

@RunWith(RobolectricTestRunner::class)
class V2RayVpnServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The service is built from the intent that startV2Ray handed to the shadow application, so
     * its extras match a real launch. Idling the main looper afterwards lets posted broadcasts
     * land before the asserts run.
     */
    private fun start(): V2RayVpnService {
        V2RayServiceManager.startV2Ray(app)
        val service = Robolectric.buildService(V2RayVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1).get()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return service
    }

    /**
     * Collects the int under "key" from every ACTION_ACTIVITY broadcast, in send order, so a test
     * can assert the exact sequence of state codes; a broadcast without that extra counts as 0.
     */
    private fun answers() = shadowOf(app).broadcastIntents.filter { it.action == MessageUtil.ACTION_ACTIVITY }.map { it.getIntExtra("key", 0) }

    @Test
    @Config(shadows = [ShadowVpnBuilder::class])
    fun customServerJsonReachesTheCoreAsStored() {
        val json = """{"remarks":"c","outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"c.example","port":1,"users":[]}]}}]}"""
        AngConfigManager.appendCustomConfigServer(json, "sub")
        // single() fails unless the custom import stored exactly one server; that server's key
        // then becomes the selection the service starts.
        MMKV.mmkvWithID("MAIN").encode("SELECTED_SERVER", MmkvManager.decodeServerList().single())
        start()
        // The core must receive the stored JSON exactly as stored, not a rebuilt config.
        assertEquals(json, V2RayServiceManager.v2rayPoint.configureFileContent)
        assertEquals(listOf(MessageUtil.MSG_STATE_START_SUCCESS), answers())
        // The test stops the service and waits until STOP_SUCCESS is the latest code, so it ends
        // with the core stopped.
        Utils.stopVService(app)
        idleUntil { answers().last() == MessageUtil.MSG_STATE_STOP_SUCCESS }
    }

    @Test
    fun withoutVpnInterfaceTheStartFailsAndTheServiceStops() {
        MMKV.mmkvWithID("MAIN").encode("SELECTED_SERVER", storeServer("s", "s.example", 443))
        val service = start()
        assertEquals(listOf(MessageUtil.MSG_STATE_START_FAILURE), answers())
        assertFalse(V2RayServiceManager.v2rayPoint.isRunning)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
