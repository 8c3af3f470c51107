// Stand-in for the AppsFlyer SDK 7's conversion listener (see ../AppsFlyerLib.kt).
package com.appsflyer.share

interface AppsFlyerConversionListener {
    fun onConversionDataSuccess(data: MutableMap<String, Any>?)
    fun onConversionDataFail(error: String?)
}
