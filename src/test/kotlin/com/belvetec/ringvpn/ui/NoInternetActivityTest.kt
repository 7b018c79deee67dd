/*
 * Checks that ServerActivity and InitialActivity both open NoInternetActivity when offline, and
 * that a disconnect tap on a running connection opens it again. It also checks that the screen's
 * try-again button closes it only once the device is back online. The opened helper returns the
 * next started activity only when that activity is NoInternetActivity, and null otherwise.
 */
package com.belvetec.ringvpn.ui

import android.app.Activity
import android.view.View
import android.widget.TextView
import com.belvetec.ringvpn.R
import com.belvetec.ringvpn.idleUntil
import com.belvetec.ringvpn.setOnline
import com.belvetec.ringvpn.util.MessageUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NoInternetActivityTest {
    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call sees only
     * launches made since the previous call.
     */
    private fun opened(activity: Activity) =
        shadowOf(activity).nextStartedActivity?.takeIf { it.component?.className == NoInternetActivity::class.java.name }

    @Test
    fun offlineScreensOpenItAndTryAgainClosesItOnceOnline() {
        setOnline(false)
        assertTrue(opened(Robolectric.buildActivity(ServerActivity::class.java).setup().get()) != null)
        val main = Robolectric.buildActivity(InitialActivity::class.java).setup().get()
        val intent = opened(main)!!

        // A disconnect tap while running
        MessageUtil.sendMsg2UI(RuntimeEnvironment.getApplication(), MessageUtil.MSG_STATE_START_SUCCESS, "")
        idleUntil { main.findViewById<TextView>(R.id.tap).text == "Press to disconnect" }
        main.findViewById<View>(R.id.tap).performClick()
        // The launch from setup was already consumed, so a non-null result here proves that the
        // tap itself opened the screen.
        assertTrue(opened(main) != null)

        val screen = Robolectric.buildActivity(NoInternetActivity::class.java, intent).setup().get()
        assertEquals("No internet\nconnection", screen.findViewById<TextView>(R.id.noInternetText).text.toString())
        screen.findViewById<View>(R.id.tryAgain).performClick()
        // While offline, try again keeps the screen open.
        assertFalse(screen.isFinishing)
        setOnline(true)
        screen.findViewById<View>(R.id.tryAgain).performClick()
        assertTrue(screen.isFinishing)
    }
}
