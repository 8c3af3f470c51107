// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): just the members the
// app calls. An ad loads at once on the main thread; showing it grants the reward, reports one
// paid event and is dismissed.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(context: Context) = Unit
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

open class AdError(val code: Int, val message: String)

class LoadAdError(code: Int, message: String) : AdError(code, message)

class AdValue(val precisionType: Int, val currencyCode: String, val valueMicros: Long) {
    object PrecisionType {
        const val UNKNOWN = 0
        const val ESTIMATED = 1
        const val PUBLISHER_PROVIDED = 2
        const val PRECISE = 3
    }
}

fun interface OnPaidEventListener {
    fun onPaidEvent(value: AdValue)
}

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() = Unit
    open fun onAdFailedToShowFullScreenContent(error: AdError) = Unit
}
