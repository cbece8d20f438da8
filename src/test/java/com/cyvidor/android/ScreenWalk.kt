/*
 * Drives activities one after another under Robolectric. start builds a screen and keeps its
 * controller. expect waits for the app to start another screen and checks its class, and next
 * chains the two. The current controller is the only state, and each start hands the previous one
 * to leave first.
 */
package com.cyvidor.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Walks screens: each starts from the intent the app started. [leave] is done to the screen walked
 * from (by default nothing: it stays resumed), and each wait for the next screen moves the looper's
 * clock on by [tick] ms (by default not at all).
 */
class ScreenWalk(private val leave: ActivityController<out Activity>.() -> Unit = {}, private val tick: Long = 0) {
    var controller: ActivityController<out Activity>? = null
        private set
    val activity: Activity get() = controller!!.get()

    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T {
        controller?.leave()
        // setup() takes the new activity through create, start, resume and visible before it is
        // returned.
        return Robolectric.buildActivity(cls, intent).setup().also { controller = it }.get()
    }

    /** Runs the main looper until the app starts a screen; checks it is cls and returns its intent. */
    fun expect(cls: Class<out Activity>, timeoutMillis: Long = 10_000): Intent {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        waitUntil(timeoutMillis) { idle(tick); app.peekNextStartedActivity() != null }
        // nextStartedActivity removes the intent that peek only looked at, so a later expect waits
        // for a new start.
        return app.nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }
    }

    fun <T : Activity> next(cls: Class<T>, timeoutMillis: Long = 10_000): T = start(cls, expect(cls, timeoutMillis))

    // check fails the test when performClick reports that no click listener ran; an unknown id
    // throws.
    fun click(id: Int) = check(activity.findViewById<View>(id).performClick())

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
