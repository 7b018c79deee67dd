/*
 * Looks up the views of the activity_server layout by id once, at construction, and exposes them
 * as typed fields: a list, its swipe-to-refresh container, a progress bar and two texts.
 * Construction throws if the layout lacks any of these ids.
 */
package com.belvetec.ringvpn.databinding

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.belvetec.ringvpn.R

class ActivityServerBinding private constructor(val root: View) {
    val back: View = root.findViewById(R.id.back)
    val bg: ImageView = root.findViewById(R.id.bg)
    val list: RecyclerView = root.findViewById(R.id.list)
    val noDataFound: TextView = root.findViewById(R.id.noDataFound)
    val progress: ProgressBar = root.findViewById(R.id.progress)
    val refresh: SwipeRefreshLayout = root.findViewById(R.id.refresh)
    val serverLoading: TextView = root.findViewById(R.id.serverLoading)

    companion object {
        // Inflates detached from any parent, so the caller attaches root itself.
        fun inflate(inflater: LayoutInflater) =
            ActivityServerBinding(inflater.inflate(R.layout.activity_server, null, false))
    }
}
