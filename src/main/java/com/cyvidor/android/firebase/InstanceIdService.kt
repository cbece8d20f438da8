/*
 * Sends each refreshed Firebase instance-ID token to the backend's update_token request, paired
 * with the UUID stored in NuraPreferences. Both callbacks are empty, so the outcome of the request
 * is not acted on.
 */
package com.cyvidor.android.firebase

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService
import com.cyvidor.android.NuraPreferences
import com.cyvidor.android.api.APIManager
import timber.log.Timber

class InstanceIdService : FirebaseInstanceIdService() {

    override fun onTokenRefresh() {
        val refreshedToken = FirebaseInstanceId.getInstance().token!!

        Timber.d("Refreshed token: $refreshedToken")

        val uuid = NuraPreferences.uuid!!
        APIManager.request(
            "update_token",
            true,
            Unit::class.java,
            mapOf(
                "uuid" to uuid,
                "token" to refreshedToken
            ),
            success = {},
            failure = {}
        )
    }

}
