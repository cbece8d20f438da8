package com.cyvidor.android.module

import android.content.Context
import android.os.Looper
import com.cyvidor.android.ServerRule
import com.cyvidor.android.api.endpoints.CalibrationSequenceAPI
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import com.cyvidor.android.commands.encrypted.insertion_data.GetInsertionDataAbstracted
import com.cyvidor.android.disconnectAndDetach
import com.cyvidor.android.server.modules
import com.cyvidor.android.signIn
import com.cyvidor.android.waitUntil
import com.cyvidor.stubs.headset.HeadsetStandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ModuleTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val headset = HeadsetStandIn()
    /**
     * Set in connect once the manager has selected the device; every test uses it.
     */
    private lateinit var device: NuraBluetoothDevice

    @get:Rule
    val rule = ServerRule()

    @Before
    fun connect() {
        rule.server.signIn()
        headset.attach(context)
        NuraBluetoothManager.start(context)
        // The last callback handles a connect failure and throws, so a failed connect fails the
        // test.
        NuraBluetoothManager.connect(context, NuraBluetoothManager.connectedA2DPDevice!!, true, {}, {}, { throw AssertionError(it) })
        // Connect returns before a device is selected, so the wait must come before reading it.
        waitUntil { NuraBluetoothManager.selectedDevice != null }
        device = NuraBluetoothManager.selectedDevice!!
    }

    @After
    fun disconnect() = headset.disconnectAndDetach()

    @Test
    fun insertionDetectionPollsUntilTheHeadsetReportsBothSidesInserted() {
        // Off the head at first, so the first poll's reading is below the threshold.
        headset.onHead = false
        val readings = mutableListOf<GetInsertionDataAbstracted.Data>()
        var finished = false
        InsertionDetectionModule.run(device, {
            readings += it
            // Put on the head after the first reading, so the next poll reads the inserted values.
            headset.onHead = true
            // Returning true ends the polling once both sides reach 0.6. On the right the readings
            // are 20/255 (about 0.08), so polling goes on, then 200/255 (about 0.78), as asserted
            // below.
            it.leftInserted >= 0.6f && it.rightInserted >= 0.6f
        }, { finished = true }, { throw AssertionError(it) })
        // The polls wait on the main looper's clock
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); finished }
        assertEquals(listOf(20f / 255, 200f / 255), readings.map { it.rightInserted })
        // Insertion detection is off on the headset once the module finishes.
        assertFalse(headset.insertionDetection)
        // Exactly one run was reported, and it ended with the outcome exit.
        assertEquals("exit", rule.server.modules.runs.single().outcome)
    }

    @Test
    fun aFailedHeadsetCommandReachesTheErrorCallback() {
        // Corrupts the next reply, so the module's command fails to decrypt and the error callback
        // receives it.
        headset.tamperNextReply = true
        var error: Exception? = null
        DeviceAnalyticsModule.run({ throw AssertionError("no error") }, { error = it })
        waitUntil { error != null }
        // The error's message is the BluetoothRequestError's string form.
        assertEquals(BluetoothRequestError.DecryptionFailed.toString(), error!!.message)
    }

    @Test
    fun shouldQuitStopsTheRunOnBothSides() {
        // A calibration sequence must exist on the server before the run. The start call is
        // asynchronous, hence the wait.
        CalibrationSequenceAPI.start(2, "Carol", null, null, { throw AssertionError(it) }) {}
        waitUntil { rule.server.modules.sequences.isNotEmpty() }
        var quit = false
        val progress = mutableListOf<Double>()
        // The progress callback records the value and sets quit. The last lambda returns quit, so
        // the run stops after its first progress step of 0.25.
        PulsedOAEModule.run(device, { _, _, newProgress ->
            progress += newProgress
            quit = true
        }, { _, _ -> throw AssertionError("finished") }, { throw AssertionError(it) }, { quit })
        waitUntil { rule.server.modules.runs.singleOrNull()?.outcome != null }
        // The quit is also reported to the server, with this outcome.
        assertEquals("The app quit", rule.server.modules.runs.single().outcome)
        assertEquals(listOf(0.25), progress)
    }
}
