/*
 * Looks up each view of the activity_initial layout by id once, when the binding is built, and
 * exposes it as a typed field. A view the layout lacks makes construction throw, because a null
 * lookup cannot be assigned to these non-null fields.
 */
package com.belvetec.ringvpn.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.belvetec.ringvpn.R

class ActivityInitialBinding private constructor(val root: View) {
    val adContainer: FrameLayout = root.findViewById(R.id.adContainer)
    val bg: ImageView = root.findViewById(R.id.bg)
    val connecting: TextView = root.findViewById(R.id.connecting)
    val flag: ImageView = root.findViewById(R.id.flag)
    val logo: ImageView = root.findViewById(R.id.logo)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    val selectServer: View = root.findViewById(R.id.selectServer)
    val serverTv: TextView = root.findViewById(R.id.serverTv)
    val tap: Button = root.findViewById(R.id.tap)

    companion object {
        // Inflates with no parent, so root stays detached until the caller attaches it, for
        // instance by passing it to setContentView.
        fun inflate(inflater: LayoutInflater) =
            ActivityInitialBinding(inflater.inflate(R.layout.activity_initial, null, false))
    }
}
