/*
 * Tracks whether a network is present. start reads it once, then a connectivity receiver re-reads
 * it on each system change.
 */
package com.cyvidor.android.api

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager

/**
 * Whether the phone has a network, from the connectivity service. Each change is broadcast as
 * ACTION_REACHABILITY_CHANGED.
 */
object ReachabilityManager {
    const val ACTION_REACHABILITY_CHANGED = "com.cyvidor.android.REACHABILITY_CHANGED"

    var online = false
        private set

    fun start(context: Context) {
        val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network counts as offline.
        online = connectivity.activeNetworkInfo?.isConnected == true
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val now = connectivity.activeNetworkInfo?.isConnected == true
                // Broadcasts only when the value flips; for example, moving from Wi-Fi to mobile
                // data while staying connected sends nothing.
                if (now != online) {
                    online = now
                    // The intent carries no extras, so receivers read online.
                    c.sendBroadcast(Intent(ACTION_REACHABILITY_CHANGED))
                }
            }
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }
}
