/*
 * Owns the single proxy core for the process and connects the stored selection to it. startV2Ray
 * only launches V2RayVpnService. The service then calls startV2rayPoint, which loads the selected
 * server, builds the core's JSON and runs the loop; stopV2rayPoint ends the loop if it is running.
 */
package com.belvetec.ringvpn.service

import android.content.Context
import android.content.Intent
import com.belvetec.ringvpn.dto.ServerConfig
import com.belvetec.ringvpn.util.MmkvManager
import com.google.gson.Gson
import libv2ray.V2RayPoint
import org.json.JSONArray
import org.json.JSONObject

object V2RayServiceManager {
    /**
     * There is one instance per process; the service's status replies read isRunning from it.
     */
    val v2rayPoint = V2RayPoint()

    // Starts the VPN service for the chosen server, if there is one
    fun startV2Ray(context: Context) {
        if (MmkvManager.getSelectedServer().isEmpty()) return
        context.startService(Intent(context, V2RayVpnService::class.java))
    }

    // Runs the proxy core with the chosen server's config; false when it can't be started
    fun startV2rayPoint(): Boolean {
        // If the selection has no stored config, this returns false before the core is touched.
        val config = MmkvManager.decodeServerConfig(MmkvManager.getSelectedServer()) ?: return false
        return try {
            v2rayPoint.configureFileContent = buildConfig(config)
            v2rayPoint.runLoop()
            true
        } catch (e: Exception) {
            // Catches both buildConfig throwing for a server that has no outbound and any
            // exception from runLoop.
            false
        }
    }

    fun stopV2rayPoint() {
        if (v2rayPoint.isRunning) v2rayPoint.stopLoop()
    }

    // A custom server's own JSON, else a local socks inbound in front of the server's outbound
    private fun buildConfig(config: ServerConfig): String = config.fullConfig ?: JSONObject()
        .put("log", JSONObject().put("loglevel", "warning"))
        .put(
            "inbounds", JSONArray().put(
                JSONObject().put("tag", "socks").put("listen", "127.0.0.1").put("port", 10808).put("protocol", "socks")
                    .put("settings", JSONObject().put("auth", "noauth").put("udp", true))
            )
        )
        .put(
            "outbounds", JSONArray()
                .put(JSONObject(Gson().toJson(config.proxyOutbound ?: throw IllegalStateException("no outbound"))))
                .put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
        )
        .toString()
}
