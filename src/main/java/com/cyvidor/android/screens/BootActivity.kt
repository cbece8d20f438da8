/*
 * Decides where the app goes at launch. It starts the Bluetooth manager, opens an app session with
 * the server, and shows any remote-config messages. It then restores a login through Facebook,
 * Google or the server session, and opens the screen that fits the user's profile and the
 * Bluetooth state. Control passes setupBluetooth → checkConnectivity → checkLoggedInStatus →
 * handleLoggedIn, handleNotLoggedIn or handleError, mostly from asynchronous callbacks. The only
 * state carried between steps is onResumeCallback, which holds the next step until the user comes
 * back from a non-blocking message screen.
 */
package com.cyvidor.android.screens

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityOptionsCompat
import android.view.WindowManager
import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.login.LoginManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.NuraRemoteConfig
import com.cyvidor.android.R
import com.cyvidor.android.api.APIException
import com.cyvidor.android.api.endpoints.AppSessionAPI
import com.cyvidor.android.api.endpoints.AuthenticationAPI
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.screens.connectivity.OwnerQueryActivity
import com.cyvidor.android.screens.generic.BlockingMessageActivity
import com.cyvidor.android.screens.generic.NonBlockingMessageActivity
import com.cyvidor.android.shared.NuraActivity
import timber.log.Timber

class BootActivity : NuraActivity() {

    // Run once on the next resume, after a non-blocking message has been shown
    var onResumeCallback: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_boot)
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        // Bluetooth is started first because handleLoggedIn later reads
        // NuraBluetoothManager._state to choose the destination screen.
        setupBluetooth()
    }

    override fun onResume() {
        super.onResume()

        // On a normal first resume the callback is null and nothing runs. It is cleared after the
        // call so later resumes, such as returning from another screen, do not repeat the step.
        onResumeCallback?.invoke()
        onResumeCallback = null
    }

    private fun setupBluetooth() {
        NuraBluetoothManager.start(applicationContext)

        // Only NO_BLUETOOTH stops boot. BLUETOOTH_OFF and the connected states continue, because
        // handleLoggedIn routes those itself.
        when(NuraBluetoothManager._state) {
            NuraBluetoothManager.State.NO_BLUETOOTH -> showExitDialog()
            else -> checkConnectivity()
        }
    }

    private fun checkConnectivity() {
        // NuraPreferences.uuid must already be set or the !! throws. If the session fails but
        // cached userData exists, the user goes on as logged in without the server check. Only
        // users with no cached data see the error screen.
        AppSessionAPI.start(
                "2.3.6",
                41,
                packageManager.getInstallerPackageName(packageName),
                NuraPreferences.uuid!!,
                resources.configuration.locale.toString(),
                success = {
                    val message = NuraRemoteConfig.onBootNonBlockingMessage
                    if(message != null) {
                        // The non-blocking boot message is checked first. When it is present, the
                        // blocking boot message is not checked on this path.
                        val intent = Intent(this, NonBlockingMessageActivity::class.java)
                        intent.putExtra(BlockingMessageActivity.EXTRA_MESSAGE, message)
                        startActivity(intent)

                        // Login checking is deferred until the message screen closes and this
                        // activity resumes.
                        onResumeCallback = {
                            checkLoggedInStatus()
                        }
                    }
                    else {
                        val blockingMessage = NuraRemoteConfig.onBootBlockingMessage
                        if (blockingMessage != null) {
                            val intent = Intent(this, BlockingMessageActivity::class.java)
                            intent.putExtra(BlockingMessageActivity.EXTRA_MESSAGE, blockingMessage)
                            startActivity(intent)
                            // finishAffinity closes this activity and those below it in the task,
                            // so the blocking message is the only screen left.
                            finishAffinity()
                        } else {
                            checkLoggedInStatus()
                        }
                    }
                },
                failure = {
                    if(NuraPreferences.userData == null)
                        handleError(it)
                    else
                        handleLoggedIn()
                }
        )
    }


    internal fun checkLoggedInStatus() {
        // An ID token is requested so loginViaGoogle can send it to the server. The client is also
        // built on the Facebook path so it can sign out of Google there.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build()

        val client = GoogleSignIn.getClient(this, gso)

        // Facebook is tried first, then Google, then the server session. Whichever social provider
        // is used, the other one is signed out so only one stays active.
        if (AccessToken.isCurrentAccessTokenActive()) {
            client.signOut()

            // The Facebook token is refreshed before it is sent to the server. If the refresh
            // fails, the user is logged out of Facebook and sent to the landing screen.
            AccessToken.refreshCurrentAccessTokenAsync(object : AccessToken.AccessTokenRefreshCallback {
                override fun OnTokenRefreshed(accessToken: AccessToken?) {
                    AuthenticationAPI.loginViaFacebook(accessToken!!.token!!,
                            success = {
                                Timber.e("Logging in with facebook")
                                handleLoggedIn()
                            },
                            failure = {
                                handleNotLoggedIn()
                            }
                    )
                }

                override fun OnTokenRefreshFailed(exception: FacebookException?) {
                    LoginManager.getInstance().logOut()
                    handleNotLoggedIn()
                }
            })
        } else if (GoogleSignIn.getLastSignedInAccount(this) != null) {
            LoginManager.getInstance().logOut()

            val task = client.silentSignIn()
            // silentSignIn can return a task that has already finished when cached credentials are
            // valid. In that case its result is used at once; otherwise the listener below waits
            // for it.
            if (task.isSuccessful) {
                Timber.e("Logging in with google")
                val result = task.getResult(ApiException::class.java)
                AuthenticationAPI.loginViaGoogle(result?.idToken!!,
                        success = {
                            Timber.e("Logging in with google")
                            handleLoggedIn()
                        },
                        failure = {
                            handleNotLoggedIn()
                        }
                )
            } else {
                task.addOnCompleteListener {
                    try {
                        // getResult throws ApiException when silent sign-in failed. The catch
                        // signs out of Google and treats the user as not logged in.
                        val result = it.getResult(ApiException::class.java)
                        AuthenticationAPI.loginViaGoogle(result!!.idToken!!,
                                success = {
                                    Timber.e("Logging in with google")
                                    handleLoggedIn()
                                },
                                failure = {
                                    handleNotLoggedIn()
                                }
                        )
                    } catch (e: ApiException) {
                        client.signOut()
                        handleNotLoggedIn()
                    }
                }
            }
        } else {
            // With no social account, the server is asked whether its own session, the email
            // login, is still valid. A request error goes to the boot error screen, not to the
            // landing screen.
            AuthenticationAPI.checkLoginStatus(
                    { loggedIn ->
                        if(loggedIn) {

                            val message = NuraRemoteConfig.onLoginNonBlockingMessage
                            if (message != null) {
                                val intent = Intent(this, NonBlockingMessageActivity::class.java)
                                intent.putExtra(BlockingMessageActivity.EXTRA_MESSAGE, message)
                                startActivity(intent)

                                // Same deferral as the boot message: handleLoggedIn runs after the
                                // user leaves the login message screen.
                                onResumeCallback = {
                                    handleLoggedIn()
                                }
                            }
                            else {
                                Timber.e("Logging in with email")
                                handleLoggedIn()
                            }
                        }
                        else {
                            handleNotLoggedIn()
                        }
                    },
                    { error ->
                        handleError(error)
                    }
            )
        }
    }

    internal fun handleLoggedIn() {
        // The login blocking message is checked here, so it applies to every login path, including
        // the session-failure path with cached data.
        val blockingMessage = NuraRemoteConfig.onLoginBlockingMessage
        if (blockingMessage != null) {
            val intent = Intent(this, BlockingMessageActivity::class.java)
            intent.putExtra(BlockingMessageActivity.EXTRA_MESSAGE, blockingMessage)
            startActivity(intent)
            finishAffinity()
        } else {
            // userData must be non-null here. Checks go in order: incomplete profile, then missing
            // consents, and only then the Bluetooth state.
            val userData = NuraPreferences.userData!!

            if (!userData.profileComplete) {
                startActivity(Intent(this, RegisterProfileActivity::class.java))
                finish()
            }
            else if(!userData.providedConsents) {
                startActivity(Intent(this, ReturningEUActivity::class.java))
                finish()
            }
            else {
                // Example: A2DP_CONNECTED with hasConnectedCyvidor true and demo mode off opens
                // ConnectingActivity; the same state in demo mode opens OwnerQueryActivity.
                // CONNECTED opens HomeActivity whatever the flags.
                when(NuraBluetoothManager._state) {
                    NuraBluetoothManager.State.BLUETOOTH_OFF,
                    NuraBluetoothManager.State.BLUETOOTH_ON -> {
                        // In demo mode the owner query is always shown, even if a cyvidor was
                        // connected before.
                        if (userData.hasConnectedCyvidor && !NuraPreferences.demoMode) {
                            startActivity(Intent(this, HomeDisconnectedActivity::class.java))
                            finish()
                        } else {
                            startActivity(Intent(this, OwnerQueryActivity::class.java))
                            finish()
                        }
                    }
                    NuraBluetoothManager.State.A2DP_CONNECTED -> {
                        if (userData.hasConnectedCyvidor && !NuraPreferences.demoMode) {
                            startActivity(Intent(this, ConnectingActivity::class.java))
                            finish()
                        } else {
                            startActivity(Intent(this, OwnerQueryActivity::class.java))
                            finish()
                        }
                    }
                    NuraBluetoothManager.State.CONNECTED -> {
                        startActivity(Intent(this, HomeActivity::class.java))
                        finish()
                    }
                    else -> {
                        // For any state not listed above, only a log line is written and no screen
                        // is started.
                        Timber.e("Unexpected Bluetooth state")
                    }
                }
            }
        }
    }

    internal fun handleNotLoggedIn() {
        // A fade animation is used for this transition, unlike the other routes.
        startActivity(Intent(this, LandingActivity::class.java), ActivityOptionsCompat.makeCustomAnimation(this, android.R.anim.fade_in, android.R.anim.fade_out).toBundle())
        finish()
    }

    private fun handleError(error: APIException) {
        val intent = Intent(this, BootErrorActivity::class.java)
        // The exception's localized message is passed on to be shown on the error screen.
        intent.putExtra(BootErrorActivity.EXTRA_ERROR_MESSAGE, error.localizedMessage)
        startActivity(intent)
        finish()
    }



    private fun showExitDialog() {
        // finish() is passed to showAlert together with the exit label. No further boot step
        // follows, because setupBluetooth stops here when there is no Bluetooth.
        showAlert(
                getString(R.string.bluetooth_not_supported_title),
                getString(R.string.bluetooth_not_supported_text),
                { finish() },
                getString(R.string.exit)
        )
    }
}
