/*
 * Drives the main VPN screen: it shows the chosen server, starts or stops the V2Ray service when
 * the connect button or logo is tapped, and mirrors the service state in the buttons, progress bar
 * and artwork. A running flag held in LiveData is the single source of UI state; it is set from
 * service broadcasts and from V2RayServiceManager on resume, and its observer also ends the busy
 * phase. The chosen server key is saved in MMKV, and its flag and country name in
 * SharedPreferences, so they survive restarts. When nothing is saved, the stored servers are
 * probed in the background and the fastest one is chosen.
 */
package com.belvetec.ringvpn.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.tencent.mmkv.MMKV
import com.belvetec.ringvpn.R
import com.belvetec.ringvpn.databinding.ActivityInitialBinding
import com.belvetec.ringvpn.service.V2RayServiceManager
import com.belvetec.ringvpn.util.MessageUtil
import com.belvetec.ringvpn.util.MmkvManager
import com.belvetec.ringvpn.util.SpeedtestUtil
import com.belvetec.ringvpn.util.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class InitialActivity : AppCompatActivity() {
    private lateinit var binding: ActivityInitialBinding
    /**
     * True from the start of connect() or disconnect() until the isRunning observer sees the next
     * state. While it is true, taps only show a wait message.
     */
    private var processing = false
    private val mainStorage by lazy { MMKV.mmkvWithID("MAIN") }
    private val preference by lazy { getSharedPreferences(packageName, 0) }
    /**
     * Holds the MMKV key of the server config to use. An empty string means no server is chosen,
     * and connect() refuses to start.
     */
    var selectedServer: String = ""
    /**
     * Holds null until the first broadcast or onResume sets it, so checks use == true and treat
     * null as not running.
     */
    private val isRunning = MutableLiveData<Boolean>()
    private val adRequest = AdRequest.Builder().build()

    private val clickListener = View.OnClickListener { v ->
        if (processing) {
            Toast.makeText(this, getString(R.string.please_wait), Toast.LENGTH_SHORT).show()
            return@OnClickListener
        }
        when (v.id) {
            R.id.selectServer -> {
                val i = Intent(this, ServerActivity::class.java)
                // The result comes back through onActivityResult under this request code, which
                // stores the choice and then connects at once.
                startActivityForResult(i, 6350)
            }

            R.id.tap, R.id.logo -> if (isRunning.value == true) {
                disconnect()
            } else {
                connect()
            }
        }
    }

    /**
     * Converts service state messages into isRunning values. Keys it does not handle, including a
     * missing key, leave the state unchanged. It is only registered between onResume and onPause.
     */
    private val mBroadcastReceiver : BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.i("423u5", "broadcast receive ${intent?.getIntExtra("key", -1)}")
            when (intent?.getIntExtra("key", 0)) {
                MessageUtil.MSG_STATE_RUNNING -> isRunning.value = true
                MessageUtil.MSG_STATE_NOT_RUNNING -> isRunning.value = false
                MessageUtil.MSG_STATE_START_SUCCESS -> isRunning.value = true
                MessageUtil.MSG_STATE_START_FAILURE -> isRunning.value = false
                MessageUtil.MSG_STATE_STOP_SUCCESS -> isRunning.value = false
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityInitialBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // The flag drawable id and country label come from SharedPreferences, but only while a
        // server key is saved. Otherwise findSelectedServer fills them in asynchronously.
        selectedServer = mainStorage?.decodeString("SELECTED_SERVER") ?: ""
        if (selectedServer.isNotEmpty()) {
            val flag = preference.getInt("selectedFlag", 0)
            val country = preference.getString("country", getString(R.string.select_server))
            if (flag != 0) binding.flag.setImageResource(flag)
            binding.serverTv.text = country
        } else {
            findSelectedServer()
        }

        binding.tap.setOnClickListener(clickListener)
        binding.logo.setOnClickListener(clickListener)
        binding.selectServer.setOnClickListener(clickListener)
        Glide.with(this).load(R.mipmap.img_logo_firstpage).into(binding.logo)
        Glide.with(this).load(R.mipmap.img_background_firstpage).into(binding.bg)

        listenChanges()

        loadAd()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 234)
        }
    }



    private fun connect() {
        // prepare returns an intent when the user has not yet granted VPN consent. Approval comes
        // back as request 6351 and re-enters connect(), so the later checks still run after
        // consent.
        val intent = VpnService.prepare(this)
        if (intent != null) {
            startActivityForResult(intent, 6351)
            return
        }

        if (selectedServer.isEmpty()) {
            Toast.makeText(this, getString(R.string.please_select_server), Toast.LENGTH_SHORT).show()
            return
        }

        if (Utils.noInternetConnection(this)) {
            startActivity(Intent(this, NoInternetActivity::class.java))
            return
        }

        processing = true
        binding.tap.visibility = View.GONE
        binding.connecting.visibility = View.VISIBLE
        binding.progress.visibility = View.VISIBLE
        binding.progress.progress = 0
        Glide.with(this).load(R.mipmap.img_background_connecting).into(binding.bg)
        Glide.with(this).load(R.mipmap.img_logo_connecting).into(binding.logo)

        // Was running already so we stop the service
        if (isRunning.value == true) {
            // Stops the existing tunnel before startV2Ray, so the new start does not run on top of
            // an active session.
            Utils.stopVService(this)
        }

        V2RayServiceManager.startV2Ray(this)

        // The progress animation only delays the interstitial. The connected state itself arrives
        // by broadcast and resets the progress bar in listenChanges.
        progress {
            InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(interstitialAd: InterstitialAd) {
                    interstitialAd.show(this@InitialActivity)
                }
                override fun onAdFailedToLoad(adError: LoadAdError) {
                }
            })
        }
    }



    // Looks up each stored server's country, measures its latency and selects the fastest one
    private fun findSelectedServer() {
        // Network lookups and TCP pings block, so they run on the IO dispatcher. UI and preference
        // updates are handed back to lifecycleScope below.
        CoroutineScope(Dispatchers.IO).launch {
            val servers = mutableListOf<Triple<String, String, Long>>()
            val serversMap = mutableMapOf<String, String>()
            val keys = MmkvManager.decodeServerList()
            for (key in keys) {
                val config = MmkvManager.decodeServerConfig(key) ?: continue
                val address = config.proxyOutbound?.getServerAddress() ?: ""
                val serverPort = config.proxyOutbound?.getServerPort() ?: -1
                // Configs without an outbound address or port cannot be pinged and are skipped.
                if (serverPort == -1 || address.isEmpty()) continue

                var jObj = JSONObject(
                    Utils.getUrlContext("http://ip-api.com/json/$address", 60000).ifEmpty {"{}"}
                )

                // A result of -1 means the ping failed. Such servers are left out of the list.
                val tcp = SpeedtestUtil.tcping(address, serverPort)
                if (tcp != -1L && jObj.has("country") && jObj.has("countryCode")) {
                    var number = 1
                    // Counts earlier names that contain this country, ignoring case, so repeat
                    // names are numbered. For example, three German servers become "Germany",
                    // "Germany 2" and "Germany 3", and each label stays unique as a key in
                    // serversMap.
                    servers.forEach { if (it.first.contains(jObj.getString("country"), true)) number++ }
                    var country = if (number == 1) jObj.getString("country") else jObj.getString("country") + " " + number
                    servers.add(Triple(country, jObj.getString("countryCode"), tcp))
                    serversMap[country]=key
                }
            }

            if (servers.size > 1) {
                // Sorts by ascending latency, so first() below is the server with the lowest ping.
                servers.sortBy { it.third }
            }
            lifecycleScope.launch {
                if (servers.isNotEmpty()) {
                    val item = servers.first()
                    // getIdentifier returns 0 when no mipmap matches the lowercase country code.
                    // In that case the flag image is left unchanged.
                    val flag = resources?.getIdentifier(item.second.lowercase(), "mipmap", packageName) ?: 0
                    selectedServer = serversMap[item.first] ?: ""
                    preference.edit().putInt("selectedFlag", flag).apply()
                    preference.edit().putString("country", item.first).apply()
                    mainStorage?.encode("SELECTED_SERVER", selectedServer)
                    if (flag != 0) binding.flag.setImageResource(flag)
                    binding.serverTv.text = item.first
                } else {
                    binding.serverTv.text = getString(R.string.select_server)
                }
            }
        }
    }



    private fun loadAd() {
        binding.adContainer.removeAllViews()
        val adView = com.google.android.gms.ads.AdView(this)
        adView.adUnitId = "YOUR_BANNER_AD_UNIT_ID"
        // Replaces any earlier banner in the container before adding the new one, so repeated
        // calls do not stack ads.
        adView.adSize = AdSize.LARGE_BANNER
        binding.adContainer.addView(adView)
        val adRequest = AdRequest.Builder().build()
        adView.loadAd(adRequest)
    }



    private fun listenChanges() {
        // Both branches clear processing, so any state update, success or failure, unlocks the
        // click listener.
        isRunning.observe(this) {
            if (it) {
                processing = false
                binding.tap.text = getString(R.string.press_to_disconnect)
                binding.tap.visibility = View.VISIBLE
                binding.connecting.visibility = View.GONE
                binding.progress.progress = 100
                binding.progress.visibility = View.GONE
                binding.tap.setTextColor(ContextCompat.getColor(this, R.color.colorBlack))
                binding.tap.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorGreen)
                Glide.with(this).load(R.mipmap.img_background_connected).into(binding.bg)
                Glide.with(this).load(R.mipmap.img_logo_connected).into(binding.logo)
            } else {
                processing = false
                binding.tap.text = getString(R.string.press_to_connect)
                binding.tap.visibility = View.VISIBLE
                binding.connecting.visibility = View.GONE
                binding.progress.visibility = View.GONE
                binding.tap.backgroundTintList = ContextCompat.getColorStateList(this, R.color.colorGrey)
                Glide.with(this).load(R.mipmap.img_background_firstpage).into(binding.bg)
                Glide.with(this).load(R.mipmap.img_logo_firstpage).into(binding.logo)
            }
        }
    }

    // Advances the progress bar every 100 ms and runs the callback once it is full
    private fun progress(callback:()->Unit) {
        // Starting from 0 in connect(), the value is still below 100 after 33 steps of 3 (99). The
        // 34th step ends the loop, so the callback fires about 3.3 seconds after the first step.
        binding.progress.progress = binding.progress.progress+3
        if (binding.progress.progress<100) {
            binding.progress.postDelayed({progress(callback)}, 100)
        } else callback()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A confirmed server choice is saved, shown and then connected. Only an approved VPN
        // consent (6351) falls through to connect without saving. Any cancel or other code returns
        // early.
        if (requestCode == 6350 && resultCode == RESULT_OK) {
            selectedServer = data?.getStringExtra("_id") ?: ""
            binding.serverTv.text = data?.getStringExtra("country")
            val selectedFlag = data?.getIntExtra("flag", 0) ?: 0
            if (selectedFlag != 0) binding.flag.setImageResource(selectedFlag)
            preference.edit().putInt("selectedFlag", selectedFlag).apply()
            // The country is read back from the label, so it records exactly what is displayed,
            // even when the extra was missing.
            preference.edit().putString("country", binding.serverTv.text.toString()).apply()
            mainStorage?.encode("SELECTED_SERVER", selectedServer)
        } else if (!(requestCode == 6351 && resultCode == RESULT_OK)) return

        connect()
    }



    private fun disconnect() {
        // Stopping is refused without a network connection and sends the user to the no-internet
        // screen instead.
        if (Utils.noInternetConnection(this)) {
            startActivity(Intent(this, NoInternetActivity::class.java))
            return
        }
        // Cleared only when the service reports its new state through the receiver. If the stop
        // message is never broadcast, taps stay blocked.
        processing = true
        Utils.stopVService(this)
        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                interstitialAd.show(this@InitialActivity)
            }
            override fun onAdFailedToLoad(adError: LoadAdError) {
            }
        })
    }

    override fun onPause() {
        super.onPause()
        unregisterReceiver(mBroadcastReceiver)
    }

    override fun onResume() {
        super.onResume()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The overload that takes receiver export flags exists from API 33, so older versions
            // use the plain form.
            registerReceiver(mBroadcastReceiver, IntentFilter(MessageUtil.ACTION_ACTIVITY), RECEIVER_EXPORTED)
        } else registerReceiver(mBroadcastReceiver, IntentFilter(MessageUtil.ACTION_ACTIVITY))

        if (Utils.noInternetConnection(this)) {
            startActivity(Intent(this, NoInternetActivity::class.java))
        }

        // Syncs directly with the running core, because broadcasts sent while the receiver was
        // unregistered were missed.
        isRunning.value = V2RayServiceManager.v2rayPoint.isRunning
        // Registers this screen as a client with the service so that later state messages reach
        // the receiver.
        MessageUtil.sendMsg2Service(application, MessageUtil.MSG_REGISTER_CLIENT, "")
    }
}
