/*
 * Starts the attribution SDK only after two separate signals arrive: the SDK's own session-ready
 * callback and the caller's consent. Each signal sets its volatile flag and then calls the
 * synchronized startIfReady, so whichever signal comes last triggers the single start. Conversion
 * data that arrives is saved to AttributionStore when it is not empty.
 */
package com.example.vpnglobal

import android.app.Application
import com.appsflyer.AppsFlyerLib
import com.appsflyer.share.AppsFlyerConversionListener
import com.example.vpnglobal.data.AttributionStore
import com.example.vpnglobal.data.SessionStore

class AppsFlyerManager(private val application: Application) {
    @Volatile private var sdkReady = false
    @Volatile private var consentReady = false
    /**
     * Stops a second start if both signals race or consent is given again.
     */
    @Volatile private var started = false

    fun initialize() {
        val listener = object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(data: MutableMap<String, Any>?) {
                if (!data.isNullOrEmpty()) AttributionStore(application).save(data)
            }

            override fun onConversionDataFail(error: String?) = Unit
        }

        AppsFlyerLib.getInstance().setDebugLog(BuildConfig.DEBUG)
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", listener, application)
        AppsFlyerLib.getInstance().registerSessionReadyListener {
            sdkReady = true
            startIfReady()
        }
    }

    fun startAfterConsent() {
        consentReady = true
        startIfReady()
    }

    // Starts the SDK once, only after both the SDK session and the user's consent are ready.
    @Synchronized
    private fun startIfReady() {
        if (!sdkReady || !consentReady || started) return
        // The install id is set as the customer user id before start() is called.
        AppsFlyerLib.getInstance().setCustomerUserId(SessionStore(application).installId())
        AppsFlyerLib.getInstance().start()
        started = true
    }
}
