package com.obrenex.fit.core

/**
 * Статичные продакшен-значения (УРЛы, id рекламных блоков).
 */
object Config {
    // ссылки «О приложении» (лендинг и политика)
    const val SITE_URL = "https://site.example/"
    const val PRIVACY_URL = "https://site.example/privacy.html"

    // базовый URL сервера. Пути — ниже.
    const val BASE = "https://server.example/api"

    /**
     * Endpoints are built from BASE at compile time, so changing BASE moves both.
     */
    const val URL_STATS = "$BASE/stats"
    const val URL_APPCONFIG = "$BASE/appconfig"

    // id рекламных блоков Яндекса
    const val AD_APPOPEN = "YOUR_APPOPEN_AD_UNIT_ID"
    /**
     * Ad unit ids are passed unchanged to AdRequest.Builder for the matching ad format.
     */
    const val AD_INTERSTITIAL = "demo-interstitial-yandex"

    // Дефолтные правила рекламы.
    // Периоды — «сколько (запусков / тренировок) на показ».
    const val APPOPEN_EVERY = 3        // app-open: каждые N запусков
    /**
     * Used as the default period for interstitials, counted in finished workouts.
     */
    const val INTERSTITIAL_EVERY = 2   // interstitial: каждые N завершённых тренировок

    // сколько ждём загрузки app-open, прежде чем продолжить без неё
    const val APPOPEN_WAIT_MS = 4000L
}
