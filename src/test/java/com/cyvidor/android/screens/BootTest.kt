/*
 * Checks where BootActivity sends the app under different server and device states. A new user
 * goes to Landing, and a stored login passes a dismissable boot message. A blocking message ends
 * the flow, an unreachable server leads to an error screen, and a device without Bluetooth gets an
 * exit dialog. Each test starts Boot itself and follows the started screens with one ScreenWalk.
 * The server rule supplies the messages, the sign-in and the account state read back afterwards.
 */
package com.cyvidor.android.screens

import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.R
import com.cyvidor.android.ScreenWalk
import com.cyvidor.android.ServerRule
import com.cyvidor.android.screens.connectivity.OwnerQueryActivity
import com.cyvidor.android.screens.generic.BlockingMessageActivity
import com.cyvidor.android.screens.generic.NonBlockingMessageActivity
import com.cyvidor.android.server.account
import com.cyvidor.android.signIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

@RunWith(RobolectricTestRunner::class)
class BootTest {
    @get:Rule val api = ServerRule()
    private val screens = ScreenWalk()

    @Test fun theLauncherScreenTakesANewUserToLanding() {
        val app = RuntimeEnvironment.getApplication()
        // The launcher intent must name BootActivity, so the test starts from what the system
        // would launch.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(BootActivity::class.java.name, launch.component!!.className)
        screens.start(BootActivity::class.java, launch)
        val landing = screens.next(LandingActivity::class.java)
        // The login button shows the log-in string, confirming that a user with no stored login
        // lands here.
        assertEquals(app.getString(R.string.log_in), landing.findViewById<Button>(R.id.button_login).text.toString())
    }

    @Test fun aStoredLoginSkipsLoginOnceTheBootMessageIsDismissed() {
        api.server.bootNonBlockingMessage = "New firmware soon"
        // Signed in before Boot starts, so Boot finds a stored login.
        api.server.signIn { firstName = "Ann"; lastName = "Lee"; providedConsents = true }

        val boot = Robolectric.buildActivity(BootActivity::class.java).setup()
        val message = screens.next(NonBlockingMessageActivity::class.java)
        assertEquals("New firmware soon", message.findViewById<TextView>(R.id.text_view_message).text.toString())
        // Dismissing finishes the message screen. Boot continues only when it resumes, hence the
        // pause and resume.
        message.findViewById<Button>(R.id.button_dismiss).performClick()
        assertTrue(message.isFinishing)
        boot.pause().resume()
        // OwnerQueryActivity follows with no login screen, and the stored user data matches the
        // server's.
        screens.expect(OwnerQueryActivity::class.java)
        assertEquals("Ann", NuraPreferences.userData!!.firstName)
    }

    @Test fun aBlockingMessageIsTheOnlyScreenLeft() {
        api.server.bootBlockingMessage = "Please update the app"
        val boot = Robolectric.buildActivity(BootActivity::class.java).setup().get()
        val message = screens.next(BlockingMessageActivity::class.java)
        assertEquals("Please update the app", message.findViewById<TextView>(R.id.text_view_message).text.toString())
        // Boot finishes itself when the blocking message opens.
        assertTrue(boot.isFinishing)
        // Running the main looper's pending work shows that no further screen starts after the
        // blocking message.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test fun anUnreachableServerShowsTheErrorScreenWhoseRetryBootsAgain() {
        // With the server stopped, the boot request fails.
        api.server.stop()
        Robolectric.buildActivity(BootActivity::class.java).setup()
        val error = screens.next(BootErrorActivity::class.java)
        assertTrue(error.findViewById<TextView>(R.id.text_view_error_message).text.isNotEmpty())
        // Continue starts Boot again and finishes the error screen.
        error.findViewById<Button>(R.id.button_continue).performClick()
        screens.expect(BootActivity::class.java)
        assertTrue(error.isFinishing)
    }

    @Test fun withoutBluetoothTheExitDialogEndsTheApp() {
        // Robolectric's adapter reports no Bluetooth support, so Boot shows its exit dialog.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false)
        val boot = Robolectric.buildActivity(BootActivity::class.java).setup().get()
        val dialog = boot.dialog!!
        assertEquals(boot.getString(R.string.bluetooth_not_supported_text), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(boot.isFinishing)
        // The app ends without any app session recorded on the server.
        assertTrue(api.server.account.appSessions.isEmpty())
    }
}
