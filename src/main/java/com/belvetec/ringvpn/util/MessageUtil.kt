/*
 * Carries each message code in the key extra and its text in the content extra. The service
 * answers 1 with 11 or 12 and 4 with 41, and it reports a start with 31 or 32.
 */
package com.belvetec.ringvpn.util

import android.content.Context
import android.content.Intent

// Messages between the screen and the VPN service, sent as broadcasts within this app's package
object MessageUtil {
    const val ACTION_SERVICE = "com.belvetec.wave.action.service"
    const val ACTION_ACTIVITY = "com.belvetec.wave.action.activity"

    const val MSG_REGISTER_CLIENT = 1
    const val MSG_STATE_RUNNING = 11
    const val MSG_STATE_NOT_RUNNING = 12
    const val MSG_STATE_START_SUCCESS = 31
    const val MSG_STATE_START_FAILURE = 32
    const val MSG_STATE_STOP = 4
    const val MSG_STATE_STOP_SUCCESS = 41

    fun sendMsg2Service(ctx: Context, what: Int, content: String) = sendMsg(ctx, ACTION_SERVICE, what, content)

    fun sendMsg2UI(ctx: Context, what: Int, content: String) = sendMsg(ctx, ACTION_ACTIVITY, what, content)

    private fun sendMsg(ctx: Context, action: String, what: Int, content: String) {
        // setPackage keeps the broadcast to receivers inside this app.
        ctx.sendBroadcast(
            Intent(action).setPackage(ctx.packageName).putExtra("key", what).putExtra("content", content)
        )
    }
}
