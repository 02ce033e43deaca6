package com.obrenex.fit.core

import android.content.Context
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Серверное управление приложением.
 *
 * Приложение в фоновом потоке не чаще раза в час опрашивает сервер конфига
 * и сохраняет ответ в SharedPreferences. Поля заполняются из этого кэша
 * в [load] — мгновенно и офлайн.
 *
 * Поля конфига, которыми управляет сервер:
 *  • реклама app-open / interstitial — по счётчикам запусков и тренировок;
 *  • доступна новая версия / текст «что нового» — баннер обновления;
 *  • срочное уведомление (notice) — показывается баннером;
 *  • ссылка политики конфиденциальности.
 *
 * При недоступности сети всё остаётся на значениях по умолчанию или из кэша —
 * приложение работает как обычно.
 */
object RemoteConfig {

    private const val PREFS = "forma_remote"
    private const val MIN_INTERVAL_MS = 60L * 60L * 1000L   // опрос не чаще раза в час
    private const val TIMEOUT_MS = 4000

    // Кэш последнего ответа — значения по умолчанию
    // на случай, если сервер недоступен.
    @Volatile var appOpenOn: Boolean = true;        private set
    /**
     * These defaults apply until load() runs, and also when the key has never been cached.
     */
    @Volatile var appOpenEvery: Int = Config.APPOPEN_EVERY; private set
    @Volatile var interstitialOn: Boolean = true;   private set
    @Volatile var interstitialEvery: Int = Config.INTERSTITIAL_EVERY; private set
    /**
     * A value of 0 means newVersionAvailable stays false until the server reports a code above 3.
     */
    @Volatile var latestVersionCode: Int = 0;       private set
    @Volatile var whatsNew: String = "";            private set
    @Volatile var updateUrl: String = "";           private set
    @Volatile var privacyUrl: String = Config.PRIVACY_URL; private set
    @Volatile var notice: String = "";              private set
    // Сырой JSON последнего ответа.
    @Volatile var raw: String = "{}";               private set

    /**
     * applicationContext is used so that a passed Activity is not held.
     */
    private fun prefs(ctx: Context) = ctx.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Загрузить закэшированный конфиг в поля (вызывается при старте процесса). */
    fun load(ctx: Context) {
        val p = prefs(ctx)
        appOpenOn        = p.getBoolean("appopen_on", true)
        appOpenEvery     = p.getInt("appopen_every", Config.APPOPEN_EVERY)
        interstitialOn   = p.getBoolean("interstitial_on", true)
        interstitialEvery= p.getInt("interstitial_every", Config.INTERSTITIAL_EVERY)
        latestVersionCode= p.getInt("latest_version_code", 0)
        whatsNew         = p.getString("whats_new", "") ?: ""
        updateUrl        = p.getString("update_url", "") ?: ""
        // The fallback repeats the default so that a null from getString gives the same link as a
        // missing key.
        privacyUrl       = p.getString("privacy_url", Config.PRIVACY_URL) ?: Config.PRIVACY_URL
        notice           = p.getString("notice", "") ?: ""
        raw              = p.getString("raw", "{}") ?: "{}"
    }

    /** Фоново обновить конфиг с сервера (не чаще раза в час). */
    fun fetchInBackground(ctx: Context) {
        val p = prefs(ctx)
        // The hour is counted from the last successful save of "fetched_at". Failed or non-200
        // attempts never write it, so the next call tries again at once.
        if (System.currentTimeMillis() - p.getLong("fetched_at", 0L) < MIN_INTERVAL_MS) return
        Thread {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(Config.URL_APPCONFIG)
                    .openConnection() as HttpURLConnection).apply {
                    connectTimeout = TIMEOUT_MS; readTimeout = TIMEOUT_MS
                    setRequestProperty("Accept", "application/json")
                }
                // On any code other than 200, nothing is written, neither the config nor
                // "fetched_at".
                if (conn.responseCode == 200) {
                    val body = conn.inputStream.bufferedReader().use { it.readText() }
                    // A body that is not valid JSON throws here, before any edit, so the cache
                    // stays unchanged.
                    val j = JSONObject(body)
                    p.edit().apply {
                        putBoolean("appopen_on", j.optBoolean("appopen_on", true))
                        // Values outside 1..50 are not written, so the previously cached value
                        // stays. This keeps the counter at 1 or more for the modulo in appOpenDue;
                        // with every = 3, launches 3, 6, 9 show the ad.
                        j.optInt("appopen_every", Config.APPOPEN_EVERY).let { if (it in 1..50) putInt("appopen_every", it) }
                        putBoolean("interstitial_on", j.optBoolean("interstitial_on", true))
                        // Same 1..50 rule as appopen_every, protecting the modulo in
                        // interstitialDue.
                        j.optInt("interstitial_every", Config.INTERSTITIAL_EVERY).let { if (it in 1..50) putInt("interstitial_every", it) }
                        putInt("latest_version_code", j.optInt("latest_version_code", 0))
                        putString("whats_new", j.optString("whats_new", ""))
                        putString("update_url", j.optString("update_url", ""))
                        // Only a value starting with "http" replaces the cached link. An empty or
                        // other value keeps the previous one.
                        j.optString("privacy_url", "").takeIf { it.startsWith("http") }
                            ?.let { putString("privacy_url", it) }
                        putString("notice", j.optString("notice", ""))
                        // сохраняем сырой JSON ответа
                        putString("raw", body)
                        putLong("fetched_at", System.currentTimeMillis())
                        // apply() writes asynchronously and only to prefs. The @Volatile fields
                        // change only on the next load(), so a fetched config takes effect from
                        // the next process start.
                        apply()
                    }
                    Log.d("FORMA", "appconfig загружен, применится со следующего запуска")
                }
            } catch (e: Exception) {
                Log.d("FORMA", "appconfig недоступен: ${e.message}")
            } finally { conn?.disconnect() }
        }.start()
    }

    /**
     * Событие пользователя уходит на сервер статистики
     * вместе с кодом версии клиента. Сбой — молча.
     */
    fun sendStat(event: String) {
        Thread {
            var conn: HttpURLConnection? = null
            try {
                conn = (URL(Config.URL_STATS)
                    .openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"; doOutput = true
                    connectTimeout = TIMEOUT_MS; readTimeout = TIMEOUT_MS
                    setRequestProperty("Content-Type", "application/json")
                }
                // "vc" must match the installed version code compared in newVersionAvailable.
                val body = JSONObject().put("event", event).put("vc", 3).toString()
                conn.outputStream.use { it.write(body.toByteArray()) }
                // Reading responseCode makes the request actually complete. The answer itself is
                // ignored.
                conn.responseCode
            } catch (_: Exception) {
            } finally { conn?.disconnect() }
        }.start()
    }

    // ── удобные проверки ─────────────────────────────────────────────────────
    /** Нужно ли показать реклама-при-запуске на этом запуске (по номеру запуска). */
    fun appOpenDue(launch: Int): Boolean = appOpenOn && appOpenEvery >= 1 && launch % appOpenEvery == 0

    /** Нужно ли показать межстраничную рекламу на этой тренировке. */
    fun interstitialDue(workouts: Int): Boolean = interstitialOn && interstitialEvery >= 1 && workouts % interstitialEvery == 0

    /** Доступна ли версия новее установленной (код версии клиента — 3). */
    fun newVersionAvailable(): Boolean = latestVersionCode > 3
}
