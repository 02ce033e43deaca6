/*
 * Decides when to show Yandex app-open and interstitial ads by counting app launches and finished
 * workouts in the "forma_ads" preferences and passing each new count to RemoteConfig, which
 * decides whether a show is due. The app-open ad is loaded on demand and raced against a
 * main-thread timeout. A one-shot finish callback releases the caller on whichever path ends
 * first. Interstitials are preloaded into a single slot, taken out when shown and reloaded after a
 * dismissal, a failure or a skipped turn. destroy detaches the listeners and cancels pending
 * handler posts.
 */
package com.obrenex.fit

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.obrenex.fit.core.Config
import com.obrenex.fit.core.DevConfig
import com.obrenex.fit.core.RemoteConfig
import com.yandex.mobile.ads.appopenad.AppOpenAd
import com.yandex.mobile.ads.appopenad.AppOpenAdEventListener
import com.yandex.mobile.ads.appopenad.AppOpenAdLoadListener
import com.yandex.mobile.ads.appopenad.AppOpenAdLoader
import com.yandex.mobile.ads.common.AdError
import com.yandex.mobile.ads.common.AdRequest
import com.yandex.mobile.ads.common.AdRequestError
import com.yandex.mobile.ads.common.ImpressionData
import com.yandex.mobile.ads.interstitial.InterstitialAd
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader

/**
 * Яндекс реклама для [activity].
 *
 *  • APP-OPEN при запуске, если [RemoteConfig.appOpenDue] для номера запуска. Загрузку ждём
 *    не дольше [Config.APPOPEN_WAIT_MS], потом продолжаем без рекламы.
 *  • МЕЖСТРАНИЧНАЯ — по [onWorkoutFinished], если [RemoteConfig.interstitialDue] для номера
 *    завершённой тренировки. Если не успела догрузиться — пропускаем, не блокируем UI.
 * Счётчики запусков и тренировок — в SharedPreferences (переживают рестарт).
 */
class AdsManager(private val activity: Activity) {

    private val tag = "FORMA"
    private fun log(s: String) { if (DevConfig.LOG) Log.d(tag, s) }

    /**
     * Main-thread handler that runs the app-open wait timeout, posted with the "appopen" token so
     * that one callback can be cancelled on its own.
     */
    internal val handler = Handler(Looper.getMainLooper())
    private val prefs = activity.getSharedPreferences("forma_ads", Context.MODE_PRIVATE)
    private var interstitial: InterstitialAd? = null
    /**
     * True while an interstitial request is in flight, so preloadInterstitial does not start a
     * second load for the same slot.
     */
    private var interLoading = false
    internal var appOpen: AppOpenAd? = null

    /** Становится true, когда попытка показа app-open завершилась (реклама закрыта или не будет показана). */
    private var appOpenDone = false

    /** Показать app-open, если пора. Коллбэк — когда реклама закрылась или показываться не будет. */
    fun maybeShowAppOpen(onDone: () -> Unit) {
        // The count starts from 0, so the first launch passes 1; a stored 4 becomes launch 5
        // before the due check.
        val launches = prefs.getInt("launch", 0) + 1
        prefs.edit().putInt("launch", launches).apply()
        if (!RemoteConfig.appOpenDue(launches)) { onDone(); return }   // просто пропускаем показ

        var finished = false
        // The flag lets the first of load failure, timeout, show failure, dismissal or exception
        // win, and later calls do nothing, so onDone runs at most once.
        val finish = { if (!finished) { finished = true; appOpenDone = true; onDone() } }   // ровно один раз
        try {
            AppOpenAdLoader(activity).loadAd(
                AdRequest.Builder(Config.AD_APPOPEN).build(),
                object : AppOpenAdLoadListener {
                    override fun onAdLoaded(ad: AppOpenAd) {
                        // A load that arrives after the timeout has already finished the flow, or
                        // while the activity is closing, is dropped without being shown.
                        if (finished || activity.isFinishing) return
                        // Cancels the pending timeout so it cannot finish the flow while the ad is
                        // on screen.
                        handler.removeCallbacksAndMessages("appopen")
                        appOpen = ad
                        ad.setAdEventListener(object : AppOpenAdEventListener {
                            override fun onAdShown() {}
                            override fun onAdFailedToShow(adError: AdError) { finish() }
                            override fun onAdDismissed() { ad.setAdEventListener(null); appOpen = null; finish() }
                            override fun onAdClicked() {}
                            override fun onAdImpression(impressionData: ImpressionData?) {}
                        })
                        try { ad.show(activity) } catch (t: Throwable) { finish() }
                    }
                    override fun onAdFailedToLoad(error: AdRequestError) { log("app-open не загрузилась: ${error.description}"); finish() }
                },
            )
            // With APPOPEN_WAIT_MS at 4000, finish fires 4 s of uptime after the request unless a
            // successful load cancels it first.
            handler.postAtTime({ finish() }, "appopen", SystemClock.uptimeMillis() + Config.APPOPEN_WAIT_MS)
        } catch (t: Throwable) { log("app-open ошибка: $t"); finish() }
    }

    /** Заранее загружает межстраничную. */
    fun preloadInterstitial() {
        // Returns early when interstitials are turned off, an ad is already held, or a load is in
        // flight.
        if (!RemoteConfig.interstitialOn || interstitial != null || interLoading) return
        interLoading = true
        try {
            InterstitialAdLoader(activity).loadAd(
                AdRequest.Builder(Config.AD_INTERSTITIAL).build(),
                object : InterstitialAdLoadListener {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) { interstitial = interstitialAd; interLoading = false }
                    override fun onAdFailedToLoad(error: AdRequestError) { interLoading = false; log("межстраничная не загрузилась: ${error.description}") }
                },
            )
        } catch (t: Throwable) { interLoading = false; log("межстраничная ошибка: $t") }
    }

    /** Вызывается по завершении тренировки. Если пора показывать и загружено — показывает (сразу не блокируя).
     */
    fun onWorkoutFinished() {
        // Uses the same counter pattern as launches, so the workout just finished is number n.
        val n = prefs.getInt("workouts", 0) + 1
        prefs.edit().putInt("workouts", n).apply()
        if (!RemoteConfig.interstitialDue(n)) { preloadInterstitial(); return }  // пусть тёплый к следующему показу
        // When a show is due but no ad has loaded, this workout's show is skipped rather than
        // waited for.
        val ad = interstitial ?: run { preloadInterstitial(); return }           // не догрузилась — пропускаем
        // The slot is emptied before showing so the same ad is not reused and the next preload can
        // start.
        interstitial = null
        ad.setAdEventListener(object : InterstitialAdEventListener {
            override fun onAdShown() {}
            override fun onAdFailedToShow(adError: AdError) { ad.setAdEventListener(null); preloadInterstitial() }
            override fun onAdDismissed() { ad.setAdEventListener(null); preloadInterstitial() }
            override fun onAdClicked() {}
            override fun onAdImpression(impressionData: ImpressionData?) {}
        })
        try { ad.show(activity) } catch (t: Throwable) { preloadInterstitial() }  // не получилось — пусть грузится следующая
    }

    fun destroy() {
        interstitial?.setAdEventListener(null); interstitial = null
        appOpen?.setAdEventListener(null); appOpen = null
        // A null token removes every pending post, including the app-open timeout.
        handler.removeCallbacksAndMessages(null)
    }
}
