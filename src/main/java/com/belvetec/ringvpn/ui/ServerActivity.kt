/*
 * Lists the stored server configurations, pings each one over TCP in turn, labels reachable ones
 * with a looked-up country and flag, and returns the tapped server to the caller. On create an
 * interstitial ad is loaded, and whether it loads or fails, loadServers runs 250 ms later.
 * loadServers rebuilds the shared servers list from MmkvManager and starts fetchPing. fetchPing
 * updates or removes entries by index and tells the adapter about each change. Tapping a row fills
 * resultIntent, loads another ad, and the shared callback sets RESULT_OK and finishes once that ad
 * is dismissed or fails to load.
 */
package com.belvetec.ringvpn.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.belvetec.ringvpn.R
import com.belvetec.ringvpn.databinding.ActivityServerBinding
import com.belvetec.ringvpn.databinding.ItemServerBinding
import com.belvetec.ringvpn.dto.ServerConfig
import com.belvetec.ringvpn.util.MmkvManager
import com.belvetec.ringvpn.util.SpeedtestUtil
import com.belvetec.ringvpn.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ServerActivity : AppCompatActivity() {
    /**
     * Shared by the adapter and fetchPing. Indexes here must match adapter positions, because
     * fetchPing notifies the adapter by index after it changes or removes an entry.
     */
    internal val servers = mutableListOf<JSONObject>()
    internal val binding by lazy { ActivityServerBinding.inflate(layoutInflater) }
    internal val adapter by lazy { MyAdapter() }
    private val resultIntent = Intent()
    /**
     * loadServers cancels this before clearing servers, so an old loop does not read the cleared
     * list. After a removal, the follow-up fetchPing call stores its new job here, so a later
     * cancel reaches the loop that keeps running.
     */
    private var pingJob: Job? = null
    private val sharedPreferences by lazy { getSharedPreferences(packageName, MODE_PRIVATE) }
    /**
     * Used by both branches of setResult's ad load: it is called on dismissal, or directly when
     * loading fails.
     */
    private val callback = object : FullScreenContentCallback() {
        override fun onAdDismissedFullScreenContent() {
            // The result intent carries the extras that setResult(obj) filled in before the ad.
            setResult(RESULT_OK, resultIntent)
            finish()
        }
    }

    inner class MyAdapter : RecyclerView.Adapter<MyAdapter.MyViewHolder>() {
        inner class MyViewHolder(private val binding: ItemServerBinding) : RecyclerView.ViewHolder(binding.root) {
            fun bind(obj: JSONObject) {
                binding.title.text = obj.getString("name")
                binding.ping.text = obj.getString("ping")
                binding.country.isVisible = obj.has("country")
                if (obj.has("country")) binding.country.text = obj.getString("country")
                // After fetchPing, countryCode holds a mipmap resource id; 0 means getIdentifier
                // found no match, so no image is set.
                if (obj.has("countryCode") && obj.getInt("countryCode") != 0) binding.flag.setImageResource(obj.getInt("countryCode"))
                binding.ping.setTextColor(
                    ContextCompat.getColor(
                        this@ServerActivity,
                        if (obj.getString("ping") == "Loading") R.color.colorWhite else R.color.colorYellow
                    )
                )
                binding.root.setOnClickListener { setResult(obj) }
            }
        }

        override fun onBindViewHolder(holder: MyViewHolder, position: Int) =
            holder.bind(servers[holder.absoluteAdapterPosition])

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            MyViewHolder(ItemServerBinding.inflate(LayoutInflater.from(parent.context), parent, false))

        override fun getItemCount() = servers.size
    }

    // Looks up the address's location, using the cached answer if one is stored
    private suspend fun fetchInfo(address: String) = withContext(Dispatchers.IO) {
        // The cache key is the server address, and the value is the raw JSON text of the lookup.
        val cached = sharedPreferences.getString(address, "").orEmpty()
        var data = cached
        if (data.isBlank()) data = Utils.getUrlContext("http://ip-api.com/json/$address", 60000)
        // A blank or failed response parses as an empty object, so callers find no country keys.
        JSONObject(data.ifBlank { "{}" }).apply {
            // The answer is cached as received, so the code is resolved on every read. A copy that
            // holds a resolved Int is not converted a second time.
            if (has("countryCode") && get("countryCode") is String)
                // For example, "US" becomes "us" and resolves to the mipmap resource of that name;
                // 0 if there is none.
                put("countryCode", resources?.getIdentifier(getString("countryCode").lowercase(), "mipmap", packageName) ?: 0)
            // Only fresh, non-blank lookups are written back, so a failed one is tried again.
            if (cached.isBlank() && data.isNotBlank()) sharedPreferences.edit().putString(address, data).apply()
        }
    }

    internal fun loadServers() {
        // A fresh load restarts pinging from index 0 over the rebuilt list.
        pingJob?.cancel()
        servers.clear()
        MmkvManager.decodeServerList().forEach { id ->
            MmkvManager.decodeServerConfig(id)?.let { servers.add(getObject(id, it)) }
        }
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
        // Only an empty list at load time shows the no-data view; later removals by fetchPing do
        // not update it.
        binding.noDataFound.isVisible = servers.isEmpty()
        fetchPing()
    }

    internal fun fetchPing(from: Int = 0): Job = lifecycleScope.launch {
        // from lets the loop resume at the index where an unreachable entry was just removed.
        for (position in from..<servers.size) {
            val address = servers[position].getString("address")
            val port = servers[position].getInt("port")
            // An entry without an outbound, which has port -1 or an empty address, is skipped and
            // keeps showing "Loading".
            if (address.isEmpty() || port == -1) continue
            var ping = 0L
            // join makes the pings run one after another. ping is written on the IO dispatcher and
            // read only after the join completes.
            launch(Dispatchers.IO) { ping = SpeedtestUtil.tcping(address, port) }.join()
            servers[position].apply { put("ping", "$ping ms") }
            if (ping != -1L) {
                fetchInfo(address).let { data ->
                    if (data.has("country")) {
                        // Servers in the same country get a running number
                        var count = 1
                        // count starts at 1 and adds one for every entry whose country contains
                        // the new name. For example, the first Germany entry gives "Germany", the
                        // second gives "Germany 2", and the third matches both earlier entries and
                        // gives "Germany 3".
                        servers.forEach { if (it.has("country") && it.getString("country").contains(data.getString("country"))) count++ }
                        servers[position].put("country", "${data.getString("country")}${if (count == 1) "" else " $count"}")
                    }
                    // getString stores the resolved Int as its decimal text; getInt in bind and
                    // setResult parses it back.
                    if (data.has("countryCode")) servers[position].put("countryCode", data.getString("countryCode"))
                }
                adapter.notifyItemChanged(position)
                // Spaces out the lookups and list updates by 100 ms per entry.
                delay(100)
            } else {
                // Unreachable server: drop it and continue from the same position
                servers.removeAt(position)
                adapter.notifyItemRemoved(position)
                delay(100)
                // After the removal, the next server now sits at this same index, so pinging
                // restarts there in a new job.
                fetchPing(position)
                return@launch
            }
        }
    }.also { pingJob = it }

    private fun setResult(obj: JSONObject) {
        // The resource id may be stored as text; getInt converts it back for the extra.
        if (obj.has("countryCode")) resultIntent.putExtra("flag", obj.getInt("countryCode"))
        if (obj.has("country")) resultIntent.putExtra("country", obj.getString("country"))
        // "data" carries the display name and "_id" the MmkvManager id, for the calling activity
        // to read.
        resultIntent.putExtra("data", obj.getString("name")).putExtra("_id", obj.getString("id"))
        // The progress view stays up until the ad callback finishes the activity.
        binding.progress.visibility = View.VISIBLE
        InterstitialAd.load(
            this,
            "ca-app-pub-0000000000000000/0000000000",
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    ad.show(this@ServerActivity)
                    // Dismissing the ad runs callback, which sets the result and finishes.
                    ad.fullScreenContentCallback = callback
                }

                // A failed load skips the ad and returns the result at once.
                override fun onAdFailedToLoad(adError: LoadAdError) = callback.onAdDismissedFullScreenContent()
            }
        )
    }

    private fun setup() {
        Glide.with(this).load(R.mipmap.img_background_select_server).into(binding.bg)
        // Back returns RESULT_CANCELED with no extras and shows no ad.
        binding.back.setOnClickListener { setResult(RESULT_CANCELED); finish() }
        binding.refresh.setOnRefreshListener {
            // Offline, the spinner is stopped right away and NoInternetActivity is opened instead
            // of reloading.
            if (Utils.noInternetConnection(this)) {
                binding.refresh.isRefreshing = false
                startActivity(Intent(this, NoInternetActivity::class.java))
            } else SplashActivity.updateSubscriptions { lifecycleScope.launch { loadServers(); binding.refresh.isRefreshing = false } }
        }
    }

    private fun showAd() {
        InterstitialAd.load(
            this,
            "ca-app-pub-0000000000000000/0000000000",
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    ad.show(this@ServerActivity)
                    // Hides the loading views and fills the list 250 ms after the ad is shown,
                    // behind the ad.
                    binding.root.postDelayed(
                        {
                            binding.serverLoading.isGone = true
                            binding.progress.isGone = true
                            loadServers()
                        },
                        250
                    )
                }

                override fun onAdFailedToLoad(adError: LoadAdError) {
                    binding.root.postDelayed(
                        {
                            binding.serverLoading.isGone = true
                            binding.progress.isGone = true
                            loadServers()
                        },
                        250
                    )
                }
            }
        )
    }

    private fun getObject(id: String, config: ServerConfig) = JSONObject().apply {
        put("id", id)
        put("name", config.remarks)
        // Port -1 and an empty address mark configs without a proxy outbound; fetchPing skips
        // these and leaves them showing "Loading".
        put("port", config.proxyOutbound?.getServerPort() ?: -1)
        put("address", config.proxyOutbound?.getServerAddress().orEmpty())
        // "Loading" also picks the white ping colour in bind, until fetchPing replaces it with "N
        // ms".
        put("ping", "Loading")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)
        setup()
        // The first loadServers call comes from showAd's callbacks, not from here.
        showAd()
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, including the return from NoInternetActivity, so the screen
        // reopens while the device is still offline.
        if (Utils.noInternetConnection(this)) startActivity(Intent(this, NoInternetActivity::class.java))
    }
}
