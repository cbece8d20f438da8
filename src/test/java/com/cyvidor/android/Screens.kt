package com.cyvidor.android

import android.app.Activity
import android.content.Intent
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until the app starts a screen, checks it is of class c and returns its intent. */
fun next(c: Class<out Activity>): Intent {
    var intent: Intent? = null
    waitUntil { intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity; intent != null }
    assertEquals(c.name, intent!!.component!!.className)
    return intent!!
}

/** Starts the screen this intent names as the system would (created, started, resumed). */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> Intent.start(): T = Robolectric.buildActivity(Class.forName(component!!.className) as Class<T>, this).setup().get()
