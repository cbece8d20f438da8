/*
 * Sets up the app process at start: preferences first, then network reachability tracking, then
 * the Facebook SDK.
 */
package com.cyvidor.android

import android.app.Application
import com.cyvidor.android.api.ReachabilityManager
import com.facebook.FacebookSdk

class NuraApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        NuraPreferences.init(this)
        ReachabilityManager.start(this)
        // The SDK's own start-up provider is not in the manifest, so it starts here
        @Suppress("DEPRECATION")
        FacebookSdk.sdkInitialize(this)
    }
}
