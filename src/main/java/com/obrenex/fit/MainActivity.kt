package com.obrenex.fit

import android.app.Activity
import android.os.Bundle
import android.widget.Button

/** Стартовый экран: app-open при запуске, кнопка завершения тренировки — межстраничная. */
class MainActivity : Activity() {

    private lateinit var ads: AdsManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ads = AdsManager(this)
        setContentView(Button(this).apply {
            text = "Тренировка завершена"
            setOnClickListener { ads.onWorkoutFinished() }
        })
        // межстраничную грузим после app-open, чтобы не мешать ей
        ads.maybeShowAppOpen { ads.preloadInterstitial() }
    }

    override fun onDestroy() {
        // Destroyed before super; AdsTest.noCallbackAfterDestroy expects that an app-open
        // answering after this leads to no show and no interstitial load.
        ads.destroy()
        super.onDestroy()
    }
}
