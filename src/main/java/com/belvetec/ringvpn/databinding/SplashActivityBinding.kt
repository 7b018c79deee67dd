/*
 * Exposes the views of the splash_activity layout as typed fields, each found by id once.
 * Construction throws if the layout lacks one of them.
 */
package com.belvetec.ringvpn.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.belvetec.ringvpn.R

class SplashActivityBinding private constructor(val root: View) {
    val adContainer: FrameLayout = root.findViewById(R.id.adContainer)
    val bg: ImageView = root.findViewById(R.id.bg)
    val logo: ImageView = root.findViewById(R.id.logo)
    val progress: ProgressBar = root.findViewById(R.id.progress)

    companion object {
        // Inflates without a parent and leaves root unattached.
        fun inflate(inflater: LayoutInflater) =
            SplashActivityBinding(inflater.inflate(R.layout.splash_activity, null, false))
    }
}
