// Stand-in for the Yandex Mobile Ads SDK's interstitial ad (see common/Common.kt).
package com.yandex.mobile.ads.interstitial

import android.content.Context
import com.yandex.mobile.ads.common.AdEvents
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.StubAd
import com.yandex.mobile.ads.common.answerLoad

interface InterstitialAdEventListener : AdEvents

interface InterstitialAdLoadListener {
    fun onAdLoaded(interstitialAd: InterstitialAd)
    fun onAdFailedToLoad(error: AdRequestError)
}

class InterstitialAd internal constructor(unit: String) : StubAd("interstitial", unit) {
    fun setAdEventListener(listener: InterstitialAdEventListener?) { events = listener }
}

class InterstitialAdLoader(context: Context) {
    /**
     * Unlike the real SDK, no network request is made; StubAds decides the answer and its delay.
     */
    fun loadAd(request: AdRequest, listener: InterstitialAdLoadListener) =
        answerLoad("interstitial", request, { InterstitialAd(request.adUnitId) }, listener::onAdLoaded, listener::onAdFailedToLoad)
}
