/*
 * Drives the launcher activity, the splash and the screen the splash starts, on Robolectric's
 * paused main looper. The looper's clock is advanced by fixed amounts so that delayed posts run.
 */
package com.belvetec.ringvpn

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The app's start under Robolectric, its host here (`mvn -q test -Dtest=Start`): launches the
 * launcher activity as the launcher does, lets the splash run until the main screen shows, and
 * saves a screenshot of each screen under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // The class names come from the intents, so the test needs no compile-time reference to
        // either activity.
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        screenshot(splash, "splash")
        // Four more seconds, 6.5 s in all, before the activity started by the splash is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        // This is the intent the splash passed to startActivity; if it or its component is null,
        // the !! below fails.
        val next = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        screenshot(main, "main")
    }

    private fun screenshot(activity: Activity, name: String) {
        val root = activity.window.decorView
        // The decor view must already be laid out, which setup and idling take care of; a width of
        // 0 would make createBitmap throw.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("${activity.javaClass.simpleName}: target/$name.png")
    }
}
