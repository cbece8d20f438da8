package com.cyvidor.android

import android.app.Application
import com.cyvidor.android.api.ReachabilityManager

class NuraApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        NuraPreferences.init(this)
        ReachabilityManager.start(this)
    }
}
