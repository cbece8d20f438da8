// Stands in for firebase-iid's FirebaseInstanceId: a token of the install's own, made once and kept
package com.google.firebase.iid

import android.content.Context
import android.content.Intent
import java.util.UUID

class FirebaseInstanceId private constructor() {
    /** The first read makes the token and, as Firebase does with a new token, starts the app's INSTANCE_ID_EVENT service. */
    val token: String?
        get() = synchronized(this) {
            val context = application()
            val preferences = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE)
            preferences.getString("token", null)?.let { return it }
            // The token is made here and returned at once, never null, unlike Firebase, which
            // gives null until the token arrives from its servers.
            val token = UUID.randomUUID().toString()
            preferences.edit().putString("token", token).apply()
            context.startService(Intent(INSTANCE_ID_EVENT).setPackage(context.packageName))
            return token
        }

    companion object {
        const val INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT"
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance() = instance

        /** Firebase gets the application from its own content provider; the stand-in asks the process, each time, for the one running now. */
        private fun application() = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
    }
}
