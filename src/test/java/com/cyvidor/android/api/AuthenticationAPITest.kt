/*
 * Checks that a stored login is dropped once the server stops recognising its token. The calls are
 * chained in the order they need: app session, then login, then status check, each started from
 * the previous success callback. Failure callbacks rethrow, and waitUntil polls because every
 * result arrives asynchronously.
 */
package com.cyvidor.android.api

import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.ServerRule
import com.cyvidor.android.api.endpoints.AppSessionAPI
import com.cyvidor.android.api.endpoints.AuthenticationAPI
import com.cyvidor.android.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthenticationAPITest {
    @get:Rule val api = ServerRule()

    @Test fun aTokenTheServerNoLongerKnowsClearsTheStoredLogin() {
        var loggedIn: Boolean? = null
        AppSessionAPI.start("2.3.6", 41, null, NuraPreferences.uuid!!, "en_US", {
            AuthenticationAPI.loginViaFacebook("alice", { _ ->
                AuthenticationAPI.checkLoginStatus({ loggedIn = it }, { throw it })
            }, { throw it })
        }, { throw it })
        waitUntil { loggedIn != null }
        assertEquals(true, loggedIn)
        assertNotNull(NuraPreferences.authToken)

        // Emptying the server's token set leaves the token saved in NuraPreferences unknown.
        // loggedIn is reset to null so the wait below ends only on the new callback, which must
        // report false and wipe both the token and the user data.
        api.server.tokens.clear()
        loggedIn = null
        AuthenticationAPI.checkLoginStatus({ loggedIn = it }, { throw it })
        waitUntil { loggedIn != null }
        assertEquals(false, loggedIn)
        assertNull(NuraPreferences.userData)
        assertNull(NuraPreferences.authToken)
    }
}
