// Stand-in for the ad network's interstitial (com.google.android.gms.ads), which is not rebuilt
// here: a request never brings an ad, so onAdLoaded is never called and nothing is shown.
package com.google.android.gms.ads

import android.content.Context

open class AdListener {
    open fun onAdLoaded() {}
}

class AdRequest {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}

class InterstitialAd(context: Context) {

    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {}

    fun show() {}
}
