/*
 * Shows a splash screen with Glide-loaded background and logo images, a banner ad and a progress
 * bar that advances one step every 50 ms, then finishes and opens InitialActivity once the bar
 * reaches 100. Creation also starts a background refresh of the stored subscriptions. Each usable
 * entry is fetched on the IO dispatcher one at a time, and its content is imported on the main
 * thread through importSubscription.
 */
package com.belvetec.ringvpn.ui

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.BaseAdView
import com.belvetec.ringvpn.R
import com.belvetec.ringvpn.databinding.SplashActivityBinding
import com.belvetec.ringvpn.util.AngConfigManager
import com.belvetec.ringvpn.util.MmkvManager
import com.belvetec.ringvpn.util.Utils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SplashActivity : AppCompatActivity() {

    private val binding by lazy { SplashActivityBinding.inflate(layoutInflater) }

    private fun loadAd() {
        with(binding.adContainer) {
            // Clears the container first so a repeated call replaces the banner rather than
            // stacking a second one.
            removeAllViews()
            val adView: BaseAdView = AdView(this@SplashActivity).apply {
                adUnitId = "ca-app-pub-0000000000000000/0000000000"
                setAdSize(AdSize.BANNER)
            }
            addView(adView)

            val adRequest = AdRequest
                .Builder()
                .build()
            adView.loadAd(adRequest)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(binding.root)

        Glide.with(this@SplashActivity)
            .load(R.mipmap.img_background_splash)
            .into(binding.bg)

        Glide.with(this@SplashActivity)
            .load(R.mipmap.img_logo_splash)
            .into(binding.logo)

        progress()
        loadAd()
        // updateSubscriptions returns true as soon as its coroutine is launched, so this log line
        // does not wait for the refresh.
        Log.i("423u5","> "+Utils.encode("Hello world! "+updateSubscriptions()))
    }

    private fun progress() {
        with(binding.progress) {
            // Each call adds one and reposts itself after 50 ms; starting from 0 that is 100
            // calls, about 5 seconds, before the final branch runs.
            progress++
            if (progress<100) postDelayed({ this@SplashActivity.progress() }, 50)
            else {
                finish()
                startActivity(Intent( this@SplashActivity,InitialActivity::class.java))
            }
        }
    }


    companion object {
        /**
         * The callback runs on the IO dispatcher only after every entry has been processed.
         */
        fun updateSubscriptions(callback:  ()->Unit = {  }):Boolean {
            CoroutineScope(Dispatchers.IO).launch {
                for (i in MmkvManager.decodeSubscriptions()) {
                    Log.i("423u5", "${i.first} | ${i.second}")
                    if (TextUtils.isEmpty(i.first)) continue
                    if (TextUtils.isEmpty(i.second.remarks)) continue
                    if (TextUtils.isEmpty(i.second.url)) continue
                    // If the IDN conversion throws, the stored url is used unchanged.
                    var url = try {
                        Utils.idnToASCII(i.second.url)
                    } catch (e: Exception) {
                        i.second.url
                    }
                    // join makes the entries run one after another, and it also waits for the
                    // child main-thread import.
                    launch(Dispatchers.IO) {
                        // A failed fetch yields an empty string, while an invalid URL passes the
                        // stored url text itself on as content.
                        val result = if (Utils.isValidUrl(url)) {
                            try {
                                Utils.getUrlContentWithCustomUserAgent(url)
                            } catch (e: Exception) {
                                ""
                            }
                        } else {
                            i.second.url
                        }
                        launch(Dispatchers.Main) {
                            importSubscription(result, i.first)
                        }
                    }.join()

                }
                callback.invoke()
            }
            return true
        }

        private fun importSubscription(content: String?, subid: String = "") {
            content ?: return
            // An empty subid switches the import to append mode.
            val append = subid.isEmpty()
            val result = AngConfigManager.importBatchConfig(content, subid, append)
            // If the raw text imports nothing, the same content is retried after Utils.decode.
            val count= if (result <= 0) AngConfigManager.importBatchConfig(Utils.decode(content), subid, append) else result
            if (count <= 0) {
                // This runs when neither pass imported anything, and the content is kept as a
                // custom config server.
                AngConfigManager.appendCustomConfigServer(content,subid)
            }
        }
    }
}
