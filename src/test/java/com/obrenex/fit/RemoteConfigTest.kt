/*
 * Runs stubs/ConfigServer.java as a separate JVM once per class, serving a temp file. Its stdout
 * is pushed line by line into a queue: one line per config request or stat body. Each test begins
 * after App.onCreate's startup fetch, which @Before waits for. Tests then check the server lines,
 * the "forma_remote" prefs and RemoteConfig's values after load(). @After restores the served
 * file.
 */
package com.obrenex.fit

import com.obrenex.fit.core.RemoteConfig
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 1–3 against the stub server (stubs/ConfigServer.java), which App reaches as server.example. */
@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {

    companion object {
        /**
         * Used both as the served file and as the exact raw string the app is expected to cache.
         */
        const val SERVED = """{"appopen_every":5,"interstitial_every":4,"latest_version_code":4,"whats_new":"Новые тренировки",
            "update_url":"https://store.example/fit","notice":"Сервер на обслуживании","privacy_url":"https://site.example/p2.html"}"""
        private val served = Files.createTempFile("appconfig", ".json")
        private val lines = LinkedBlockingQueue<String>()
        private lateinit var server: Process

        @BeforeClass @JvmStatic
        fun startServer() {
            Files.writeString(served, SERVED)
            // Single-file source launch with relative paths, so the tests must run from the
            // project root, where the server also finds its key store.
            server = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ConfigServer.java", served.toString())
                .redirectErrorStream(true).start()
            // Daemon thread, so it never keeps the JVM alive; it drains the output so the server
            // can't block on a full pipe.
            Thread({ server.inputStream.bufferedReader().forEachLine { lines.add(it) } }, "server-out").apply { isDaemon = true }.start()
            // Up to 60 s for the server to compile and bind. If no line comes, !! fails the class.
            assertTrue(lines.poll(60, SECONDS)!!.startsWith("listening"))
        }

        @AfterClass @JvmStatic
        fun stopServer() { server.destroy() }
    }

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("forma_remote", 0)

    /**
     * Gives null after 10 s, so a missing request fails the assert instead of hanging.
     */
    private fun nextLine() = lines.poll(10, SECONDS)

    /** App.onCreate has fetched once (fresh prefs): wait for it. */
    @Before
    fun startupFetchEnds() {
        assertEquals("GET /api/appconfig 200", nextLine())
        // Joins the fetch thread so its prefs writes are done before the test reads them.
        backgroundWorkEnds()
    }

    @After
    fun serveDefault() { Files.writeString(served, SERVED) }

    /** A fetch as if the hour had passed. */
    private fun fetchNow() {
        // The last fetch time is what limits fetches to one per hour; dropping it allows a
        // request.
        prefs.edit().remove("fetched_at").commit()
        RemoteConfig.fetchInBackground(app)
        backgroundWorkEnds()
    }

    @Test
    fun coldStartFetchAppliesFromNextLoad() {
        assertTrue(prefs.getLong("fetched_at", 0L) > 0L)
        assertEquals(SERVED, prefs.getString("raw", null))
        // Still 3 after the fetch: the fetched values take effect only at the next load(), which
        // gives 5.
        assertEquals(3, RemoteConfig.appOpenEvery)
        RemoteConfig.load(app)
        assertEquals(5, RemoteConfig.appOpenEvery)
        assertEquals(4, RemoteConfig.interstitialEvery)
        assertEquals("Сервер на обслуживании", RemoteConfig.notice)
        assertEquals("Новые тренировки", RemoteConfig.whatsNew)
        assertEquals("https://store.example/fit", RemoteConfig.updateUrl)
        assertEquals("https://site.example/p2.html", RemoteConfig.privacyUrl)
        assertTrue(RemoteConfig.newVersionAvailable())
    }

    @Test
    fun outOfRangeValuesKeepCachedOnes() {
        // Each key is checked on its own: 0, 51 and an ftp URL are rejected, so the values cached
        // at startup (5, 4, p2) stay.
        Files.writeString(served, """{"appopen_every":0,"interstitial_every":51,"privacy_url":"ftp://site.example/p3.html"}""")
        fetchNow()
        assertEquals("GET /api/appconfig 200", nextLine())
        RemoteConfig.load(app)
        assertEquals(5, RemoteConfig.appOpenEvery)
        assertEquals(4, RemoteConfig.interstitialEvery)
        assertEquals("https://site.example/p2.html", RemoteConfig.privacyUrl)
    }

    @Test
    fun failedFetchChangesNothing() {
        // Removed before the snapshot because fetchNow removes it too. Equal prefs afterwards then
        // mean a failed fetch writes nothing, not even the fetch time.
        prefs.edit().remove("fetched_at").commit()
        val before = prefs.all
        Files.delete(served)
        fetchNow()
        assertEquals("GET /api/appconfig 404", nextLine())
        assertEquals(before, prefs.all)
        // A 200 answer whose body isn't JSON must also leave the cache as it was.
        Files.writeString(served, "не JSON")
        fetchNow()
        assertEquals("GET /api/appconfig 200", nextLine())
        assertEquals(before, prefs.all)
    }

    @Test
    fun secondFetchWithinHourSendsNoRequest() {
        // Still within the hour of the startup fetch, so no request. Only fetchNow's request
        // reaches the server, and the 1 s poll finds nothing more.
        RemoteConfig.fetchInBackground(app)
        fetchNow()
        assertEquals("GET /api/appconfig 200", nextLine())
        assertNull(lines.poll(1, SECONDS))
    }

    @Test
    fun statReachesServer() {
        RemoteConfig.sendStat("workout_done")
        // No join here: nextLine's 10 s poll waits for the stats thread's POST.
        assertEquals("""{"event":"workout_done","vc":3}""", nextLine())
    }
}
