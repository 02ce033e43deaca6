package com.obrenex.fit

import android.os.Looper.getMainLooper
import android.view.ViewGroup
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Starts the app in Robolectric, its host here, as the README says (not part of the test run):
 *   mvn -q test -Dtest=Launch -Drobolectric.logging=stdout [-Dlaunches=3] [-Dworkouts=2]
 * Robolectric creates App from the manifest. Each launch is a cold start (App.onCreate again, the
 * prefs kept), opens MainActivity, presses the workout button K times and closes the activity; the
 * app's background work ends before the next launch.
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication() as App
        // Read from system properties (-Dlaunches, -Dworkouts), with defaults of 3 and 2.
        for (launch in 1..Integer.getInteger("launches", 3)) {
            println("== launch $launch ==")
            // The same App object is created again, so its prefs and files stay as the last launch
            // left them.
            if (launch > 1) app.onCreate()   // the first App.onCreate was Robolectric's
            val main = Robolectric.buildActivity(MainActivity::class.java).setup()
            repeat(Integer.getInteger("workouts", 2)) {
                println("== workout finished ==")
                finishWorkout(main)
            }
            close(main)
            // Joined so a fetch or stat from this launch cannot overlap the next App.onCreate.
            backgroundWorkEnds()
        }
    }
}

/** The user presses the workout button; the main looper runs what follows. */
fun finishWorkout(main: ActivityController<MainActivity>) {
    // The only child of the content view is the Button set in MainActivity. idle() then runs the
    // ad callbacks it posted.
    main.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0).performClick()
    shadowOf(getMainLooper()).idle()
}

/** The user closes the activity. */
fun close(main: ActivityController<MainActivity>) { main.get().finish(); main.pause().stop().destroy() }

/** Waits for the app's own background threads (RemoteConfig's fetch and stats). */
fun backgroundWorkEnds() =
    Thread.getAllStackTraces().keys.filter { it.name.startsWith("Thread-") }.forEach { it.join(10_000) }
