/*
 * Routes a logged-in user to the next screen and restyles text fields as they are edited.
 * handleLoggedIn works through its checks in priority order: an optional non-blocking remote
 * message, an optional blocking remote message, profile completion, consents, then the current
 * Bluetooth state. The non-blocking message is shown at most once per instance. After it,
 * onResumeCallback re-runs handleLoggedIn when this activity comes back to the foreground.
 * HintListener switches an EditText between light italic when empty and regular when filled, then
 * calls its callback.
 */
package com.cyvidor.android.screens

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.support.v4.content.res.ResourcesCompat
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.NuraRemoteConfig
import com.cyvidor.android.R
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.screens.connectivity.OwnerQueryActivity
import com.cyvidor.android.screens.generic.BlockingMessageActivity
import com.cyvidor.android.screens.generic.NonBlockingMessageActivity
import com.cyvidor.android.shared.NuraActivity

import timber.log.Timber

abstract class AuthenticationActivity: NuraActivity() {
    /**
     * One-shot hook that onResume runs and then clears, so the routing continues after the user
     * returns from the non-blocking message screen.
     */
    var onResumeCallback: (() -> Unit)? = null
    /**
     * Without this guard, each resume would re-run handleLoggedIn, launch the non-blocking message
     * again and loop forever.
     */
    var displayedNonBlockingMessage = false

    override fun onResume() {
        super.onResume()
        // The callback is invoked before it is cleared. The re-entered handleLoggedIn does not set
        // it again because the flag is already true.
        onResumeCallback?.invoke()
        onResumeCallback = null
    }

    fun handleLoggedIn() {
        val nonBlockingMessage = NuraRemoteConfig.onLoginNonBlockingMessage
        if (!displayedNonBlockingMessage && nonBlockingMessage != null) {
            displayedNonBlockingMessage = true
            val i = Intent(this, NonBlockingMessageActivity::class.java)
            i.putExtra(BlockingMessageActivity.EXTRA_MESSAGE, nonBlockingMessage)
            startActivity(i)
            // The message screen stays on top of this activity, so routing pauses here and resumes
            // from onResume.
            onResumeCallback = {
                handleLoggedIn()
            }
            return
        }

        val blockingMessage = NuraRemoteConfig.onLoginBlockingMessage
        if (blockingMessage != null) {
            val i = Intent(this, BlockingMessageActivity::class.java)
            i.putExtra(BlockingMessageActivity.EXTRA_MESSAGE, blockingMessage)
            startActivity(i)
            // finishAffinity clears this task, so a blocking message leaves no app screen to go
            // back to.
            finishAffinity()
            return
        }

        // Throws if no user data is stored, so callers must only invoke this once login has saved
        // it.
        val userData = NuraPreferences.userData!!
        if (!userData.profileComplete) {
            startActivity(Intent(this, RegisterProfileActivity::class.java))
            // Only the code-entry screen is removed here; any other subclass stays on the back
            // stack behind the profile screen.
            if (this is LoginEnterCodeActivity) {
                finish()
            }
            return
        }

        if (!userData.providedConsents) {
            startActivity(Intent(this, ReturningEUActivity::class.java))
            finish()
            return
        }

        // Example: in state A2DP_CONNECTED with hasConnectedCyvidor true and demo mode off, the
        // user goes to ConnectingActivity; with demo mode on, the user goes to OwnerQueryActivity
        // instead.
        when (NuraBluetoothManager._state) {
            NuraBluetoothManager.State.BLUETOOTH_OFF, NuraBluetoothManager.State.BLUETOOTH_ON -> {
                // Demo mode always goes to the owner query, even if a cyvidor was connected
                // before.
                if (userData.hasConnectedCyvidor && !NuraPreferences.demoMode) {
                    startActivity(Intent(this, HomeDisconnectedActivity::class.java))
                    finishAffinity()
                } else {
                    startActivity(Intent(this, OwnerQueryActivity::class.java))
                    finishAffinity()
                }
            }
            NuraBluetoothManager.State.A2DP_CONNECTED -> {
                if (userData.hasConnectedCyvidor && !NuraPreferences.demoMode) {
                    startActivity(Intent(this, ConnectingActivity::class.java))
                    finishAffinity()
                } else {
                    startActivity(Intent(this, OwnerQueryActivity::class.java))
                    finishAffinity()
                }
            }
            NuraBluetoothManager.State.CONNECTED -> {
                startActivity(Intent(this, HomeActivity::class.java))
                finishAffinity()
            }
            else -> {
                // For any other state the error is only logged; no screen is started and this
                // activity stays open.
                Timber.e("Unexpected Bluetooth state")
            }
        }
    }

    /**
     * afterCB runs after every text change, whether or not the font changed.
     */
    class HintListener(val context: Context, val view: EditText, val afterCB: () -> Unit): TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            if (s == null || s.isEmpty()) {
                view.setTypeface(ResourcesCompat.getFont(context, R.font.aktiv_grotesk_light), Typeface.ITALIC)
            } else {
                view.setTypeface(ResourcesCompat.getFont(context, R.font.aktiv_grotesk_regular))
            }

            afterCB.invoke()
        }
    }
}
