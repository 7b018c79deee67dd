package com.belvetec.ringvpn.ui

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.belvetec.ringvpn.LocalHttp
import com.belvetec.ringvpn.R
import com.belvetec.ringvpn.closedPort
import com.belvetec.ringvpn.idleUntil
import com.belvetec.ringvpn.reachablePort
import com.belvetec.ringvpn.setOnline
import com.belvetec.ringvpn.storeServer
import com.belvetec.ringvpn.storeSubscription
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
import org.robolectric.shadows.ShadowVpnService
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class ServerActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    // When a test sets it, the first country lookup waits for it
    @Volatile private var gate: CountDownLatch? = null
    private val lookup = LocalHttp { gate?.also { gate = null }?.await(); if (it == "/json/127.0.0.1") """{"country":"Germany","countryCode":"DE"}""" else "{}" }

    // Each row as "title|ping|country" once every row is pinged
    private fun rows(activity: ServerActivity): List<String> {
        val list = activity.findViewById<RecyclerView>(R.id.list)
        // The wait needs both an adapter and no laid-out row still showing Loading in its ping
        // field.
        idleUntil { list.adapter != null && (0 until list.childCount).none { list.getChildAt(it).findViewById<TextView>(R.id.ping).text == "Loading" } }
        return (0 until list.childCount).map { list.getChildAt(it) }.map { row ->
            listOf(R.id.title, R.id.ping, R.id.country).joinToString("|") { row.findViewById<TextView>(it).text.toString() }
        }
    }

    // Pulls the list down as a user does: the spinner shows and the refresh listener runs
    private fun pull(activity: ServerActivity) = activity.findViewById<SwipeRefreshLayout>(R.id.refresh).apply {
        isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(this) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
    }

    @Test
    fun listsReachableServersWithPingAndNumberedCountryAndDropsTheOthers() = lookup.use {
        // The unreachable server is placed between the two reachable ones, so the test can show it
        // is dropped while the others keep their order.
        storeServer("one", "127.0.0.1", reachablePort())
        storeServer("down", "127.0.0.1", closedPort())
        storeServer("two", "127.0.0.1", reachablePort())
        val activity = Robolectric.buildActivity(ServerActivity::class.java).setup().get()
        // serverLoading is visible right after setup, before the pings finish.
        assertTrue(activity.findViewById<TextView>(R.id.serverLoading).isShown)
        val rows = rows(activity)
        assertEquals(listOf("one", "two"), rows.map { it.substringBefore('|') })
        // Each row needs a title of word characters, a ping given as digits followed by " ms", and
        // any country text.
        assertTrue(rows.all { Regex("\\w+\\|\\d+ ms\\|.*").matches(it) })
        // Both servers resolve to Germany, and the second row gets the suffix 2, so equal
        // countries stay apart.
        assertEquals(listOf("Germany", "Germany 2"), rows.map { it.substringAfterLast('|') })
        val flag = activity.findViewById<RecyclerView>(R.id.list).getChildAt(0).findViewById<ImageView>(R.id.flag)
        assertEquals(R.mipmap.de, shadowOf(flag.drawable).createdFromResId)
        // When rows exist, noDataFound is hidden.
        assertFalse(activity.findViewById<TextView>(R.id.noDataFound).isShown)
    }

    @Test
    fun backLeavesTheChoiceAndAPickedRowIsStoredAndConnected() = lookup.use {
        val ids = listOf(storeServer("one", "127.0.0.1", reachablePort()), storeServer("two", "127.0.0.1", reachablePort()))
        ShadowVpnService.setPrepareResult(null)
        val main = Robolectric.buildActivity(InitialActivity::class.java).setup().get()
        // With no choice stored, onCreate looks for the fastest server: its lookups end before the list opens
        idleUntil { lookup.userAgents.size == 2 && main.selectedServer.isNotEmpty() }
        // The short sleep and the extra drain let any late result from that search settle, so
        // chosen holds the final pick.
        Thread.sleep(300)
        idleUntil { true }
        val chosen = main.selectedServer
        main.findViewById<View>(R.id.selectServer).performClick()
        val open = shadowOf(main).nextStartedActivityForResult
        // The select button opens the list for a result under request code 6350.
        assertEquals(6350, open.requestCode)

        var list = Robolectric.buildActivity(ServerActivity::class.java, open.intent).setup().get()
        list.findViewById<View>(R.id.back).performClick()
        assertTrue(list.isFinishing)
        // Back finishes the list with whatever result it set. Feeding that result back must keep
        // the old choice and start no service.
        shadowOf(main).receiveResult(open.intent, shadowOf(list).resultCode, shadowOf(list).resultIntent)
        assertEquals(chosen, main.selectedServer)
        assertEquals(null, shadowOf(app).nextStartedService)

        list = Robolectric.buildActivity(ServerActivity::class.java, open.intent).setup().get()
        // other is the index of the server that was not chosen; the test assumes rows appear in
        // the order in which the servers were stored.
        val other = ids.indexOfFirst { it != chosen }
        val country = rows(list)[other].substringAfterLast('|')
        list.findViewById<RecyclerView>(R.id.list).getChildAt(other).performClick()
        // Picking a row finishes the list asynchronously, so the test waits for that before
        // reading RESULT_OK.
        idleUntil { list.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(list).resultIntent)
        // The returned result updates the label, the flag, both stores and the connecting state,
        // and it starts the service at once.
        assertEquals(country, main.findViewById<TextView>(R.id.serverTv).text.toString())
        assertEquals(R.mipmap.de, shadowOf(main.findViewById<ImageView>(R.id.flag).drawable).createdFromResId)
        assertEquals(ids[other], main.selectedServer)
        assertEquals(ids[other], MMKV.mmkvWithID("MAIN").decodeString("SELECTED_SERVER"))
        assertEquals(country, app.getSharedPreferences(app.packageName, 0).getString("country", ""))
        assertTrue(main.findViewById<TextView>(R.id.connecting).isShown)
        assertTrue(shadowOf(app).nextStartedService != null)
    }

    @Test
    fun pullToRefreshReloadsSubscriptionsOrOpensNoInternetScreen() = lookup.use {
        val activity = Robolectric.buildActivity(ServerActivity::class.java).setup().get()
        // With no servers stored, the list shows noDataFound.
        idleUntil { activity.findViewById<TextView>(R.id.noDataFound).isShown }

        setOnline(false)
        // When offline, a pull clears the spinner at once and opens NoInternetActivity instead of
        // refreshing.
        assertFalse(pull(activity).isRefreshing)
        assertEquals(NoInternetActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        setOnline(true)
        // The subscription is stored only now, so a row named fresh can only come from the pull's
        // refresh.
        storeSubscription("s", "links", "trojan://pw@127.0.0.1:${reachablePort()}#fresh")
        val refresh = pull(activity)
        idleUntil { !refresh.isRefreshing }
        assertEquals(listOf("fresh"), rows(activity).map { it.substringBefore('|') })
        assertFalse(activity.findViewById<TextView>(R.id.noDataFound).isShown)
    }

    @Test
    fun pullWhileServersArePingedStartsOneNewPass() = lookup.use {
        storeServer("one", "127.0.0.1", reachablePort())
        storeServer("two", "127.0.0.1", reachablePort())
        // The latch is installed before the activity starts, so the first lookup of the first pass
        // blocks.
        val firstLookup = CountDownLatch(1).also { gate = it }
        val activity = Robolectric.buildActivity(ServerActivity::class.java).setup().get()
        idleUntil { lookup.userAgents.isNotEmpty() }
        val refresh = pull(activity)
        idleUntil { !refresh.isRefreshing }
        firstLookup.countDown()
        // After the held lookup is released, the countries must read Germany and Germany 2, the
        // numbering of a single pass.
        assertEquals(listOf("Germany", "Germany 2"), rows(activity).map { it.substringAfterLast('|') })
    }
}
