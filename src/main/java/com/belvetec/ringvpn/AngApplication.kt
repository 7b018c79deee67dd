/*
 * Initialises MMKV as the process starts, before any stored server or subscription is read.
 */
package com.belvetec.ringvpn

import android.app.Application
import com.tencent.mmkv.MMKV

class AngApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
    }
}
