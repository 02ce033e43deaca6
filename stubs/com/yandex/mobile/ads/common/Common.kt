// Stand-in for the Yandex Mobile Ads SDK, an ad service that is not rebuilt here: only the members
// that AdsManager calls. A load answers later on the main looper with a new ad; show() reports the
// ad shown, then the "user" closes it. Each step is logged under the tag "ADS-STUB" with the unit id.
package com.yandex.mobile.ads.common

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log

class AdRequest private constructor(val adUnitId: String) {
    class Builder(private val adUnitId: String) { fun build() = AdRequest(adUnitId) }
}

class AdError(val description: String)
class AdRequestError(val code: Int, val description: String)
class ImpressionData(val rawData: String)

/** How the stand-in answers the next loads. Only a test's own call changes it. */
object StubAds {
    /** Not null: loads fail with this description. */
    @Volatile var failWith: String? = null
    /** Delay of the answer; null: no answer comes. */
    @Volatile var answerAfterMs: Long? = 0L
}

internal fun stubLog(s: String) { Log.d("ADS-STUB", s) }

/** Answers a load of [request] on the main looper, as [StubAds] says. */
internal fun <T> answerLoad(kind: String, request: AdRequest, ad: () -> T, loaded: (T) -> Unit, failed: (AdRequestError) -> Unit) {
    val unit = request.adUnitId
    stubLog("$kind: load asked ($unit)")
    val delay = StubAds.answerAfterMs ?: return
    val fail = StubAds.failWith
    Handler(Looper.getMainLooper()).postDelayed({
        if (fail == null) { stubLog("$kind: loaded ($unit)"); loaded(ad()) }
        else { stubLog("$kind: failed ($unit): $fail"); failed(AdRequestError(3, fail)) }
    }, delay)
}

/** The events both formats report; each format's listener extends it. */
interface AdEvents {
    fun onAdShown()
    fun onAdFailedToShow(adError: AdError)
    fun onAdDismissed()
    fun onAdClicked()
    fun onAdImpression(impressionData: ImpressionData?)
}

open class StubAd internal constructor(private val kind: String, private val unit: String) {
    protected var events: AdEvents? = null

    fun show(activity: Activity) {
        stubLog("$kind: shown ($unit)")
        events?.onAdShown()
        events?.onAdImpression(ImpressionData(unit))
        // Here the close always follows on the next looper turn. A real full-screen ad waits for
        // the user to close it.
        Handler(Looper.getMainLooper()).post { stubLog("$kind: closed ($unit)"); events?.onAdDismissed() }
    }
}
