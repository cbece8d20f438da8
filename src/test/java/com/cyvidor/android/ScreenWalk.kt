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
 * Walks screens as a user does: each starts from the intent the one before started, which is
 * paused then (and destroyed when it finished).
 */
class ScreenWalk {
    private var controller: ActivityController<out Activity>? = null
    val activity: Activity get() = controller!!.get()

    fun <T : Activity> start(cls: Class<T>, intent: Intent = Intent(RuntimeEnvironment.getApplication(), cls)): T {
        controller?.apply { pause().stop(); if (get().isFinishing) destroy() }
        return Robolectric.buildActivity(cls, intent).setup().also { controller = it }.get()
    }

    /** Waits, on the looper's clock too, until the screen starts another; checks it is cls. */
    fun expect(cls: Class<out Activity>, timeoutMillis: Long = 10_000): Intent {
        waitUntil(timeoutMillis) { idle(50); shadowOf(activity).peekNextStartedActivity() != null }
        return shadowOf(activity).nextStartedActivity.also { assertEquals(cls.name, it.component!!.className) }
    }

    fun <T : Activity> next(cls: Class<T>, timeoutMillis: Long = 10_000): T = start(cls, expect(cls, timeoutMillis))

    fun click(id: Int) = check(activity.findViewById<View>(id).performClick())

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
}
