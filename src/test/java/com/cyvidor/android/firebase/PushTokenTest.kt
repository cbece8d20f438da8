/*
 * Checks that a refreshed push token reaches the server under this install's uuid. Reading the
 * token makes the Firebase library start an INSTANCE_ID_EVENT service intent. The test resolves
 * that intent through the package manager to confirm the manifest routes it to InstanceIdService,
 * runs the service with it, and polls the signed-in account until the token is stored.
 */
package com.cyvidor.android.firebase

import android.app.Application
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.ServerRule
import com.cyvidor.android.server.account
import com.cyvidor.android.signIn
import com.cyvidor.android.waitUntil
import com.google.firebase.iid.FirebaseInstanceId
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTokenTest {
    @get:Rule val api = ServerRule()
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test fun aTokenRefreshStoresTheTokenForTheAppsUuid() {
        api.server.signIn()
        // A new install's first token is announced to the service the manifest names
        val token = FirebaseInstanceId.getInstance().token
        // single() fails if no such event was started, or more than one.
        val event = shadowOf(app).allStartedServices.single { it.action == FirebaseInstanceId.INSTANCE_ID_EVENT }
        assertEquals(InstanceIdService::class.java.name, app.packageManager.resolveService(event, 0)!!.serviceInfo.name)
        Robolectric.buildService(InstanceIdService::class.java, event).create().startCommand(0, 1)
        waitUntil { api.server.account.pushTokens[NuraPreferences.uuid] == token }
    }
}
