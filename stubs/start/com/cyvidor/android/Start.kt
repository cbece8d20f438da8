// The start command (not a test): mvn -B -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
package com.cyvidor.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cyvidor.android.api.APIManager
import com.cyvidor.android.server.StandInServer
import com.cyvidor.android.ui.BatteryIndicatorView
import com.cyvidor.stubs.headset.HeadsetStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the stand-in server (messages from -DbootBlockingMessage=..., bootNonBlockingMessage,
 * loginBlockingMessage, loginNonBlockingMessage), launches the app's launcher activity and
 * prints each screen reached, following started activities until none is new.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val server = StandInServer().apply {
            bootBlockingMessage = System.getProperty("bootBlockingMessage")
            bootNonBlockingMessage = System.getProperty("bootNonBlockingMessage")
            loginBlockingMessage = System.getProperty("loginBlockingMessage")
            loginNonBlockingMessage = System.getProperty("loginNonBlockingMessage")
        }.start()
        APIManager.baseURL = server.url
        // -Dheadset: a logged-in user who has connected headphones before, with the headset stand-in paired
        if (System.getProperty("headset") != null) {
            server.signIn { firstName = "Ann"; lastName = "Lee"; providedConsents = true; hasConnectedCyvidor = true }
            HeadsetStandIn().attach(RuntimeEnvironment.getApplication())
        }
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var intent: Intent? = RuntimeEnvironment.getApplication().let { it.packageManager.getLaunchIntentForPackage(it.packageName) }
        while (intent != null) {
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            intent = null
            val end = System.currentTimeMillis() + 3000
            while (intent == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle()
                intent = app.nextStartedActivity?.takeIf { it.component != null }
                Thread.sleep(10)
            }
            println("== ${activity.javaClass.simpleName}: " + texts(activity.window.decorView).joinToString(" | "))
        }
        server.stop()
    }

    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        v is TextView && v.text.isNotBlank() -> listOf(v.text.toString())
        v is BatteryIndicatorView -> listOf("battery ${v.batteryPercentage}%")
        else -> emptyList()
    }
}
