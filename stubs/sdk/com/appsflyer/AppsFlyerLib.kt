// Stand-in for the AppsFlyer SDK 7 (attribution service, not served here): just the members the
// app calls. The session is ready once init has run; start() reports an organic install to the
// conversion listener given to init.
package com.appsflyer

import android.app.Activity
import android.content.Context
import com.appsflyer.share.AppsFlyerConversionListener
import java.time.Instant

class AppsFlyerLib private constructor() {
    private var listener: AppsFlyerConversionListener? = null
    private var initialized = false
    private var customerUserId: String? = null

    fun interface SessionReadyListener {
        fun onSessionReady()
    }

    fun setDebugLog(enabled: Boolean) = Unit

    fun init(devKey: String, listener: AppsFlyerConversionListener?, context: Context): AppsFlyerLib {
        this.listener = listener
        initialized = true
        return this
    }

    fun registerSessionReadyListener(listener: SessionReadyListener) {
        if (initialized) listener.onSessionReady()
    }

    fun setCustomerUserId(id: String?) {
        customerUserId = id
    }

    fun start() {
        val data = mutableMapOf<String, Any>("af_status" to "Organic", "install_time" to Instant.now().toString())
        customerUserId?.let { data["customer_user_id"] = it }
        listener?.onConversionDataSuccess(data)
    }

    fun collectDataFromLauncherActivity(activity: Activity) = Unit

    companion object {
        private val instance = AppsFlyerLib()

        fun getInstance() = instance
    }
}
