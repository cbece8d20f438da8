/*
 * Holds server-sent messages and menu flags in memory only, so they are empty again on each start
 * until server replies fill them. BluetoothSessionAPI sets the connect pair.
 */
package com.cyvidor.android

/**
 * Messages and flags the server hands out: the boot ones with the app session, the login ones
 * with each login. A blocking message stops the app at that point; a non-blocking one is shown once.
 */
object NuraRemoteConfig {
    var onBootBlockingMessage: String? = null
    var onBootNonBlockingMessage: String? = null
    var onLoginBlockingMessage: String? = null
    var onLoginNonBlockingMessage: String? = null
    var onConnectBlockingMessage: String? = null
    var onConnectNonBlockingMessage: String? = null
    var showReferAFriendInMenu = false
    var showReferAFriendAfterCalibration = false
}
