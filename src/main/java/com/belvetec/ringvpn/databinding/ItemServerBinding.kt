/*
 * Binds one item_server row and finds its four views by id once for each inflated row.
 */
package com.belvetec.ringvpn.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.belvetec.ringvpn.R

class ItemServerBinding private constructor(val root: View) {
    val country: TextView = root.findViewById(R.id.country)
    val flag: ImageView = root.findViewById(R.id.flag)
    val ping: TextView = root.findViewById(R.id.ping)
    val title: TextView = root.findViewById(R.id.title)

    companion object {
        // Unlike the screen bindings, this takes the parent, so an adapter can inflate the row
        // with the parent's layout params and pass attachToParent as false.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemServerBinding(inflater.inflate(R.layout.item_server, parent, attachToParent))
    }
}
