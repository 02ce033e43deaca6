// Stand-in for the Yandex Mobile Ads SDK's app-open ad (see common/Common.kt).
package com.yandex.mobile.ads.appopenad

import android.content.Context
import com.yandex.mobile.ads.common.AdEvents
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.StubAd
import com.yandex.mobile.ads.common.answerLoad

interface AppOpenAdEventListener : AdEvents

interface AppOpenAdLoadListener {
    fun onAdLoaded(ad: AppOpenAd)
    fun onAdFailedToLoad(error: AdRequestError)
}

class AppOpenAd internal constructor(unit: String) : StubAd("app-open", unit) {
    fun setAdEventListener(listener: AppOpenAdEventListener?) { events = listener }
}

class AppOpenAdLoader(context: Context) {
    /**
     * Unlike the real SDK, this stub sends no network request; the outcome comes from StubAds.
     */
    fun loadAd(request: AdRequest, listener: AppOpenAdLoadListener) =
        answerLoad("app-open", request, { AppOpenAd(request.adUnitId) }, listener::onAdLoaded, listener::onAdFailedToLoad)
}
