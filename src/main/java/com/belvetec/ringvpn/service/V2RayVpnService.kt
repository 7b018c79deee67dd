/*
 * Runs the VPN as an Android VpnService. Each start command first stops any running core and
 * closes the open interface. It then builds a new interface, starts the core through
 * V2RayServiceManager and reports success or failure to the UI by broadcast. While the service is
 * alive, its receiver answers status requests and stops the service on request; stopV2Ray closes
 * the interface, stops the core and ends the service.
 */
package com.belvetec.ringvpn.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import com.belvetec.ringvpn.R
import com.belvetec.ringvpn.util.MessageUtil
import java.net.InetAddress

class V2RayVpnService : VpnService() {
    /**
     * Null while no interface is open; each start command replaces it.
     */
    private var mInterface: ParcelFileDescriptor? = null

    private val mMsgReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // A broadcast without the key extra reads as 0, which matches no message, so it is
            // ignored.
            when (intent?.getIntExtra("key", 0)) {
                MessageUtil.MSG_REGISTER_CLIENT -> MessageUtil.sendMsg2UI(
                    this@V2RayVpnService,
                    if (V2RayServiceManager.v2rayPoint.isRunning) MessageUtil.MSG_STATE_RUNNING else MessageUtil.MSG_STATE_NOT_RUNNING,
                    ""
                )
                MessageUtil.MSG_STATE_STOP -> {
                    stopV2Ray()
                    MessageUtil.sendMsg2UI(this@V2RayVpnService, MessageUtil.MSG_STATE_STOP_SUCCESS, "")
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val filter = IntentFilter(MessageUtil.ACTION_SERVICE)
        // Android 13 added the export flag for receivers registered at runtime;
        // RECEIVER_NOT_EXPORTED accepts broadcasts only from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mMsgReceiver, filter, RECEIVER_NOT_EXPORTED)
        } else registerReceiver(mMsgReceiver, filter)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Stopping first means a repeated start command restarts the core with the currently
        // selected server.
        V2RayServiceManager.stopV2rayPoint()
        mInterface?.close()
        // The whole IPv4 traffic goes into the VPN interface
        mInterface = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(1500)
            .addAddress(InetAddress.getByName("10.10.14.1"), 30)
            .addRoute(InetAddress.getByName("0.0.0.0"), 0)
            .establish()
        // establish() returns null when the app has not been prepared for VPN use, so both the
        // interface and the core must succeed before success is reported.
        if (mInterface != null && V2RayServiceManager.startV2rayPoint()) {
            MessageUtil.sendMsg2UI(this, MessageUtil.MSG_STATE_START_SUCCESS, "")
        } else {
            stopV2Ray()
            MessageUtil.sendMsg2UI(this, MessageUtil.MSG_STATE_START_FAILURE, "")
        }
        return START_NOT_STICKY
    }

    private fun stopV2Ray() {
        V2RayServiceManager.stopV2rayPoint()
        mInterface?.close()
        mInterface = null
        stopSelf()
    }

    override fun onDestroy() {
        unregisterReceiver(mMsgReceiver)
        super.onDestroy()
    }
}
