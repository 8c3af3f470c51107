/*
 * Initializes the Mobile Ads SDK and an AppsFlyerManager when the process starts, exposing the
 * manager read-only so activities can start it later.
 */
package com.example.vpnglobal

import android.app.Application
import com.google.android.gms.ads.MobileAds

class VpnApplication : Application() {
    lateinit var appsFlyer: AppsFlyerManager
        private set

    override fun onCreate() {
        super.onCreate()
        MobileAds.initialize(this)
        appsFlyer = AppsFlyerManager(this).also { it.initialize() }
    }
}
