/*
 * Robolectric tests of the analytics upload. Each test signs in, attaches HeadsetStandIn, connects
 * through NuraBluetoothManager and learns each slot's immersion setting, then checks what
 * StandInServer receives. Looper time moves only when the tests advance it, so waiting out the
 * manager's periodic work is explicit. Submissions are read back from the server by headset
 * serial.
 */
package com.cyvidor.android.analytics

import android.content.Context
import android.os.Looper
import com.cyvidor.android.ServerRule
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.commands.encrypted.profile.SelectProfile
import com.cyvidor.android.disconnectAndDetach
import com.cyvidor.android.commands.unencrypted.indications.IndicationFromHeadset.Identifier.KickitEnabledChanged
import com.cyvidor.android.managers.AnalyticsManager
import com.cyvidor.android.module.DeviceAnalyticsModule
import com.cyvidor.android.screens.HomeActivity
import com.cyvidor.android.server.StandInServer
import com.cyvidor.android.server.analytics
import com.cyvidor.android.server.analyticsRoutes
import com.cyvidor.android.server.modules
import com.cyvidor.android.signIn
import com.cyvidor.android.waitUntil
import com.cyvidor.stubs.headset.HeadsetStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class AnalyticsTest {
    @get:Rule val api = ServerRule()
    private val context: Context = RuntimeEnvironment.getApplication()
    private val headset = HeadsetStandIn().apply { profiles[2].name = "Carol" }
    private lateinit var device: NuraBluetoothDevice
    /**
     * This is empty until the server records a submission for the headset's serial.
     */
    private val submissions get() = api.server.analytics.submissions[HeadsetStandIn.SERIAL].orEmpty()

    /**
     * These names must match AnalyticsManager's static fields, or getDeclaredField throws
     * NoSuchFieldException and every test fails in setup.
     */
    @Before fun connect() {
        // The manager starts once per process; each test stands for a fresh one
        mapOf("started" to false, "previouslySubmittedData" to null).forEach { (name, value) ->
            AnalyticsManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
        }
        api.server.signIn()
        headset.attach(context)
        NuraBluetoothManager.start(context)
        var connected = false
        // The error callback throws, so a connection error fails setup.
        NuraBluetoothManager.connect(context, NuraBluetoothManager.connectedA2DPDevice!!, true, { connected = true }, {}, { throw AssertionError(it) })
        waitUntil { connected }
        device = NuraBluetoothManager.selectedDevice!!
        // Immersion on/off is read for the selected profile only: the wearer visits the others,
        // and the headset tells of their setting
        for (slot in 1..2) {
            // Each select waits for that slot's report before the next one is sent.
            device.queue(SelectProfile(slot).requestParsed(device, {}, { throw AssertionError(it) }))
            waitUntil { device.kickitEnabled[slot] != null }
        }
    }

    @After fun disconnect() = headset.disconnectAndDetach()

    private fun ticks(seconds: Int) = repeat(seconds) {
        // Each round advances the looper by one second, plus 10 ms of real time for other threads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Thread.sleep(10)
    }

    /**
     * There is one tick per poll, so the clock advances only while the condition is unmet.
     */
    private fun ticksUntil(done: () -> Boolean) = waitUntil { ticks(1); done() }

    @Test fun aChangedSettingReachesTheServerOnce() {
        Robolectric.buildActivity(HomeActivity::class.java).setup()
        ticksUntil { submissions.size >= 1 }
        // Thirty idle seconds pass before the change, so a submission sent without any change
        // would appear as an extra entry in the list checked below.
        ticks(30)
        // Immersion switched off on the headset, in the third slot (selected last)
        headset.profiles[2].kickitEnabled = false
        headset.indicate(KickitEnabledChanged, 0)
        ticksUntil { submissions.size >= 2 }
        ticks(30)
        // There must be exactly two submissions: the first with immersion on for that slot, the
        // second after the change, and none in the 30 seconds after either.
        assertEquals(listOf(true, false), submissions.map { it["slot3_kickit_enabled"] })
        assertEquals(30, submissions[1].size)
    }

    @Test fun aFailedSubmissionIsSentAgainOnTheNextTick() {
        val refused = AtomicInteger()
        // Replaces the submit route with one that counts calls and answers 503.
        api.server.route("analytics/submit", auth = true) {
            refused.incrementAndGet()
            throw StandInServer.HttpError(503, "Down for maintenance")
        }
        // The manager is started directly, without an activity.
        AnalyticsManager.start()
        waitUntil { refused.get() == 1 }
        // This restores the normal analytics routes; the assertion below shows the refusing route
        // was hit only once.
        api.server.analyticsRoutes()
        ticksUntil { submissions.size >= 1 }
        assertEquals(1, refused.get())
    }

    @Test fun theAnalyticsModuleLeavesTheHeadsetsSettingsWithTheServer() {
        var done = false
        // Runs the module directly, and its error callback fails the test.
        DeviceAnalyticsModule.run({ done = true }, { throw AssertionError(it) })
        waitUntil { done }
        // The headset's raw kickit values for profiles[2] must arrive unchanged under kickit_2 in
        // the server's analytics module record at index 1.
        assertEquals(headset.profiles[2].kickit.toList(), api.server.modules.analytics[1]!!["kickit_2"])
    }
}
