/*
 * Test support around StandInServer: a JUnit rule that runs a fresh server for each test, a wait
 * that drives the main looper, a sign-in helper and a headset teardown.
 */
package com.cyvidor.android

import android.os.Looper
import com.cyvidor.android.api.APIManager
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.server.StandInServer
import com.cyvidor.android.server.StandInServer.User
import com.cyvidor.stubs.headset.HeadsetStandIn
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs the stand-in server for each test (set it up in the lambda) with the app pointed at it and
 * no API session left from an earlier test.
 */
class ServerRule(private val setUp: StandInServer.() -> Unit = {}) : ExternalResource() {
    lateinit var server: StandInServer

    override fun before() {
        // setUp runs before start, so users and routes exist before the first request.
        server = StandInServer().apply(setUp).start()
        APIManager.baseURL = server.url
        APIManager.appSessionID = null
        APIManager.userSessionID = null
        APIManager.bluetoothSessionID = null
    }

    // JUnit calls after even when the test fails, so the server always stops.
    override fun after() = server.stop()
}

/** Runs the main looper, where API callbacks arrive, until done() holds. */
fun waitUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    // done is checked first, so a condition that is already true returns at once. Each round idles
    // the main looper without moving its clock, then sleeps 10 ms of real time so other threads
    // can progress.
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** A user of the server (Ann unless given, then [set] up) whose login token the app has stored. */
fun StandInServer.signIn(user: User = User(1, "email", "ann@example.com", "ann@example.com"), set: User.() -> Unit = {}) =
    user.apply(set).also { users += it; NuraPreferences.authToken = newToken(it) }

/** A test's teardown once it attached the headset: the app disconnects, then the headset goes. */
fun HeadsetStandIn.disconnectAndDetach() {
    NuraBluetoothManager.disconnect()
    detach(RuntimeEnvironment.getApplication())
}
