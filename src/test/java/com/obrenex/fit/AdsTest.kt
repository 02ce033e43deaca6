/*
 * Drives MainActivity under Robolectric and checks the order of the steps that the ad SDK classes
 * log under ADS-STUB. Launch.kt provides the launch, close and workout helpers. The "forma_remote"
 * and "forma_ads" prefs carry over between launches within one test, so launch counts and workout
 * counts build up.
 */
package com.obrenex.fit

import android.os.Looper.getMainLooper
import com.obrenex.fit.core.Config
import com.obrenex.fit.core.RemoteConfig
import com.yandex.mobile.ads.common.StubAds
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Jobs 4–6: the ads as MainActivity runs them, seen through the ad stand-in's log. */
@RunWith(RobolectricTestRunner::class)
class AdsTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * StubAds is a process-wide object, so a failure or delay set by one test would carry into the
     * next without this reset.
     */
    @After
    fun resetStandIn() { StubAds.failWith = null; StubAds.answerAfterMs = 0L }

    /** The stand-in's steps so far, without the unit ids. */
    private fun steps() = ShadowLog.getLogsForTag("ADS-STUB").map { it.msg.substringBefore(" (") }

    /**
     * setup() runs onCreate through resume, so the app-open decision and its continuation start
     * here.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /**
     * Moves the main looper's clock forward by ms and runs every delayed post that falls due,
     * which is how the delayed ad answers arrive.
     */
    private fun idle(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Cached server rules: app-open due on every launch, or off. */
    private fun appOpenRules(on: Boolean) {
        // commit() makes the write finish before load() reads the cache; appopen_every 1 makes
        // app-open due on every launch.
        app.getSharedPreferences("forma_remote", 0).edit().putBoolean("appopen_on", on).putInt("appopen_every", 1).commit()
        RemoteConfig.load(app)
    }

    @Test
    fun appOpenShowsOnThirdLaunchThenPreloadsOnce() {
        // With the default rules, launches 1 and 2 show no app-open; only the third does.
        repeat(2) { close(launch()) }
        assertEquals(0, steps().count { it.startsWith("app-open") })
        val before = steps().size
        launch()
        // The interstitial request comes after "app-open: closed", which shows the preload waits
        // for the app-open to finish.
        assertEquals(
            listOf("app-open: load asked", "app-open: loaded", "app-open: shown", "app-open: closed",
                "interstitial: load asked", "interstitial: loaded"),
            steps().drop(before))
    }

    @Test
    fun appOpenFailureOrNoAnswerGoesOnOnceWithoutAd() {
        appOpenRules(on = true)
        // This failure also hits the interstitial, and a failed app-open still hands over to the
        // interstitial preload.
        StubAds.failWith = "no fill"
        launch()
        assertEquals(listOf("app-open: load asked", "app-open: failed", "interstitial: load asked", "interstitial: failed"), steps())

        StubAds.failWith = null
        StubAds.answerAfterMs = Config.APPOPEN_WAIT_MS + 1000
        val before = steps().size
        launch()                       // setup() itself moves the clock a few frames
        // The answer is due at WAIT+1000 ms and the give-up at WAIT. After WAIT-100 ms plus
        // setup's few frames, nothing but the request has happened.
        idle(Config.APPOPEN_WAIT_MS - 100)
        assertEquals(listOf("app-open: load asked"), steps().drop(before))
        // Now past WAIT, the app gives up on the app-open and asks for the interstitial. That
        // request is answered only at about 2·WAIT+1000.
        idle(100)
        assertEquals(listOf("app-open: load asked", "interstitial: load asked"), steps().drop(before))
        idle(1000)   // the ad comes late and is dropped
        assertEquals(listOf("app-open: load asked", "interstitial: load asked", "app-open: loaded"), steps().drop(before))
    }

    /**
     * Fresh prefs per test, so the whole log is compared: with app-open off, only the interstitial
     * is loaded.
     */
    @Test
    fun appOpenOffLoadsNoAd() {
        appOpenRules(on = false)
        launch()
        assertEquals(listOf("interstitial: load asked", "interstitial: loaded"), steps())
    }

    @Test
    fun interstitialShowsOnEverySecondWorkoutAndSkipsWhenNotLoaded() {
        val main = launch()
        // Workout 1 is not due, so nothing is shown.
        finishWorkout(main)
        assertEquals(0, steps().count { it == "interstitial: shown" })
        StubAds.failWith = "no fill"   // the ad after this one does not load
        finishWorkout(main)
        assertEquals(1, steps().count { it == "interstitial: shown" })
        finishWorkout(main)
        // Counted here so that only the fourth workout's request is measured.
        val asked = steps().count { it == "interstitial: load asked" }
        finishWorkout(main)            // due, none loaded: skipped, a new one asked
        assertEquals(1, steps().count { it == "interstitial: shown" })
        assertEquals(asked + 1, steps().count { it == "interstitial: load asked" })
        // Every press is counted, including the skipped one.
        assertEquals(4, app.getSharedPreferences("forma_ads", 0).getInt("workouts", 0))
    }

    @Test
    fun noCallbackAfterDestroy() {
        appOpenRules(on = true)
        StubAds.answerAfterMs = 1000
        close(launch())
        // The answer comes 1000 ms after launch, long after destroy. The log has a load but no
        // show and no interstitial request.
        idle(Config.APPOPEN_WAIT_MS + 1000)
        assertEquals(listOf("app-open: load asked", "app-open: loaded"), steps())
    }
}
