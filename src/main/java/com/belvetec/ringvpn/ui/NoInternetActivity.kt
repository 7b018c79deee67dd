/*
 * A screen shown when the device has no connection; its button checks connectivity again through
 * Utils.noInternetConnection.
 */
package com.belvetec.ringvpn.ui

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.belvetec.ringvpn.R
import com.belvetec.ringvpn.util.Utils

class NoInternetActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_no_internet)
        // Closes once a connection is back, and stays while there is none
        findViewById<View>(R.id.tryAgain).setOnClickListener {
            if (!Utils.noInternetConnection(this)) finish()
        }
    }
}
