/*
 * Sends each headset command through a real NuraBluetoothDevice connected to HeadsetStandIn, then
 * checks both the parsed reply and the headset's resulting state. attach signs in with the server
 * rule, attaches the headset and starts NuraBluetoothManager, which must then report an A2DP
 * connection. Each test calls connect before sending anything, and disconnect detaches the headset
 * afterwards. send and connect share the outcome field: each clears it, starts the asynchronous
 * work, and polls until a success or failure callback routed through done stores a non-null value.
 */
package com.cyvidor.android.bluetooth

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.cyvidor.android.R
import com.cyvidor.android.ServerRule
import com.cyvidor.android.api.APIManager
import com.cyvidor.android.commands.AbortTesting
import com.cyvidor.android.commands.GAIAResponse
import com.cyvidor.android.commands.encrypted.PlayAudioPrompt
import com.cyvidor.android.commands.encrypted.ReadBattery
import com.cyvidor.android.commands.encrypted.ResetDevice
import com.cyvidor.android.commands.encrypted.RouteDSP
import com.cyvidor.android.commands.encrypted.SetCalibrationRouting
import com.cyvidor.android.commands.encrypted.SetPlaybackSource
import com.cyvidor.android.commands.encrypted.SpeedTest
import com.cyvidor.android.commands.encrypted.anc.RestoreANCState
import com.cyvidor.android.commands.encrypted.anc.SetANCState
import com.cyvidor.android.commands.encrypted.anc.SetANCStateTemporarily
import com.cyvidor.android.commands.encrypted.bluetooth_discoverable.ClearPDL
import com.cyvidor.android.commands.encrypted.bluetooth_discoverable.EnterDiscoverable
import com.cyvidor.android.commands.encrypted.buttons.GetButtonConfiguration
import com.cyvidor.android.commands.encrypted.buttons.SetButtonConfiguration
import com.cyvidor.android.commands.encrypted.capsense.StartCapsense
import com.cyvidor.android.commands.encrypted.capsense.StopCapsense
import com.cyvidor.android.commands.encrypted.eu_attenuation.SetEUAttenuation
import com.cyvidor.android.commands.encrypted.frequency_response.GetFrequencyResponseStatus
import com.cyvidor.android.commands.encrypted.frequency_response.GetNoiseFrequencyResponseStatus
import com.cyvidor.android.commands.encrypted.generic_mode.EnableDisableGenericMode
import com.cyvidor.android.commands.encrypted.generic_mode.IsGenericModeEnabled
import com.cyvidor.android.commands.encrypted.insertion_data.GetInsertionData
import com.cyvidor.android.commands.encrypted.insertion_data.StartInsertionDetection
import com.cyvidor.android.commands.encrypted.insertion_data.StopInsertionDetection
import com.cyvidor.android.commands.encrypted.kickit.GetKickitEnabled
import com.cyvidor.android.commands.encrypted.kickit.GetKickitParams
import com.cyvidor.android.commands.encrypted.kickit.SetKickitEnabled
import com.cyvidor.android.commands.encrypted.kickit.SetKickitParams
import com.cyvidor.android.commands.encrypted.name_audio.PlayNameAudio
import com.cyvidor.android.commands.encrypted.profile.DeleteProfile
import com.cyvidor.android.commands.encrypted.profile.GetCurrentProfileID
import com.cyvidor.android.commands.encrypted.profile.SelectProfile
import com.cyvidor.android.commands.encrypted.volume.GetVolume
import com.cyvidor.android.commands.encrypted.volume.SetVolume
import com.cyvidor.android.commands.unencrypted.indications.IndicationFromHeadset
import com.cyvidor.android.types.ButtonConfiguration
import com.cyvidor.android.types.ButtonFunction
import com.cyvidor.android.types.GetVolumeType
import com.cyvidor.android.types.KickitParams
import com.cyvidor.android.types.SetVolumeType
import com.cyvidor.android.types.HumanReadableException
import com.cyvidor.android.waitUntil
import com.cyvidor.android.disconnectAndDetach
import com.cyvidor.android.server.bluetooth
import com.cyvidor.android.signIn
import com.cyvidor.android.utils.Languages
import com.cyvidor.stubs.headset.HeadsetStandIn
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HeadsetCommandsTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val headset = HeadsetStandIn()
    /**
     * Set only by connect, so a test must connect before any command that takes the device.
     */
    private lateinit var device: NuraBluetoothDevice
    /**
     * Null means no callback has fired yet. It holds Unit for a bare success, the parsed value, or
     * the error object, and tests compare against whichever one arrived.
     */
    private var outcome: Any? = null

    @get:Rule
    val rule = ServerRule()

    /**
     * The Unit default lets callbacks that carry no value still end a wait, because Unit is
     * non-null. Callbacks with a value or an error pass it straight through as ::done.
     */
    private fun done(value: Any? = Unit) {
        outcome = value
    }

    /**
     * Clears outcome before queuing so a value left from an earlier request can't end the wait at
     * once, then returns whatever the request's callbacks handed to done. A callback that
     * delivered null would leave waitUntil polling.
     */
    private fun send(request: BluetoothRequest): Any? {
        outcome = null
        request.queue(device)
        waitUntil { outcome != null }
        return outcome
    }

    @Before
    fun attach() {
        rule.server.signIn()
        headset.attach(context)
        NuraBluetoothManager.start(context)
        // The attached headset must already show as an A2DP device, because connect reads
        // connectedA2DPDevice with !!.
        assertEquals(NuraBluetoothManager.State.A2DP_CONNECTED, NuraBluetoothManager._state)
    }

    /**
     * With false, the manager is asked to connect without the server. Success stores Unit and
     * failure stores the error, so outcome tells which happened. device is reassigned only when
     * selectedDevice is non-null, so after a failed connect it keeps its earlier value or stays
     * uninitialised.
     */
    private fun connect(networkConnected: Boolean = true) {
        outcome = null
        NuraBluetoothManager.connect(context, NuraBluetoothManager.connectedA2DPDevice!!, networkConnected, { done() }, {}, ::done)
        waitUntil { outcome != null }
        NuraBluetoothManager.selectedDevice?.let { device = it }
    }

    @After
    fun disconnect() = headset.disconnectAndDetach()

    @Test
    fun profileCommandsRoundTrip() {
        connect()
        // The profile names and visualisation colour are read from the headset during connect,
        // before any command is sent.
        assertEquals(listOf("Alice", "Bob", null), device.profileData.map { it?.name })
        assertEquals(0.75, device.visualisationData[1]!!.colour, 0.0)
        assertEquals(Unit, send(SelectProfile(1).requestParsed(device, { done() }, ::done)))
        assertEquals(1, headset.currentProfile)
        assertEquals(Unit, send(DeleteProfile(1).requestParsed(device, { done() }, ::done)))
        assertEquals(null, headset.profiles[1].name)
        // Profile 1 was selected and then deleted, so the headset has no current profile. The raw
        // reply is 255, while device.currentProfileID becomes null and the cached profile list
        // drops the deleted name.
        assertEquals(255, send(GetCurrentProfileID().requestParsed(device, ::done, ::done)))
        assertEquals(listOf("Alice", null, null), device.profileData.map { it?.name })
        assertEquals(null, device.currentProfileID)
    }

    @Test
    fun soundCommandsRoundTrip() {
        connect()
        // The check below shows passthrough turned on both in the headset's profile 0 and in the
        // device's cached currentANCState.
        send(SetANCState(0, null, true).requestParsed(device, { done() }, ::done))
        assertTrue(headset.profiles[0].passthrough && device.currentANCState!!.passthroughEnabled)
        // The temporary state is kept apart from the profile: the headset records the pair, and
        // RestoreANCState clears it back to null.
        send(SetANCStateTemporarily(false, true).requestParsed({ done() }, ::done))
        assertEquals(Pair(false, true), headset.temporaryANC)
        send(RestoreANCState().requestParsed({ done() }, ::done))
        assertEquals(null, headset.temporaryANC)
        send(EnableDisableGenericMode(true).requestParsed(device, { done() }, ::done))
        // Each setter is followed by its getter, so the value must survive encoding in both
        // directions.
        assertEquals(true, send(IsGenericModeEnabled().requestParsed(device, ::done, ::done)))
        send(SetKickitEnabled(false).requestParsed(device, { done() }, ::done))
        assertEquals(false, send(GetKickitEnabled().requestParsed(device, ::done, ::done)))
        send(SetKickitParams(0, KickitParams.MAP[5]).requestParsed(device, { done() }, ::done))
        assertEquals(KickitParams.MAP[5], send(GetKickitParams(0).requestParsed(device, ::done, ::done)))
        // The two arguments land in the headset's analog and digital fields, and the device's
        // cached euAttenuationEnabled turns true.
        send(SetEUAttenuation(3, 4).requestParsed(device, { done() }, ::done))
        assertEquals(Pair(3, 4), Pair(headset.analog, headset.digital))
        assertEquals(true, device.euAttenuationEnabled)
        val buttons = ButtonConfiguration(ButtonFunction.None, ButtonFunction.NextTrack, ButtonFunction.VolumeUp,
            ButtonFunction.VolumeDown, ButtonFunction.ToggleSocial, ButtonFunction.PlayPauseOnly)
        // Written to and read back from slot 2; the two configurations are compared with equals.
        send(SetButtonConfiguration(device, 2, buttons).requestParsed({ done() }, ::done))
        assertEquals(buttons, send(GetButtonConfiguration(device, 2).requestParsed(::done, ::done)))
        send(SetVolume(SetVolumeType.Prompts, 5).requestParsed({ done() }, ::done))
        var volume: List<Any>? = null
        // GetVolume's success callback takes three values and can't go through done, so it fills
        // its own variable and is queued directly. Music keeps the headset's level of 8, while
        // prompts shows the 5 just written.
        GetVolume().requestParsed({ type, music, prompts -> volume = listOf(type, music, prompts) }, ::done).queue(device)
        waitUntil { volume != null }
        assertEquals(listOf(GetVolumeType.Music, 8, 5), volume)
    }

    @Test
    fun calibrationCommandsRoundTrip() {
        connect()
        var indication: IndicationFromHeadset? = null
        // Indications arrive as broadcasts rather than through request callbacks. The receiver
        // parses the payload first as a GAIA response and then as an indication.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(c: Context?, intent: Intent) {
                indication = IndicationFromHeadset.parse(GAIAResponse.parse(intent.getByteArrayExtra(NuraBluetoothDevice.EXTRA_PAYLOAD))!!)
            }
        }, IntentFilter(NuraBluetoothDevice.ACTION_INDICATION_RECEIVED))
        send(PlayAudioPrompt(PlayAudioPrompt.AudioPromptID.PreSweep).requestParsed({ done() }, ::done))
        waitUntil { indication != null }
        // Finishing the prompt sends an AudioPromptFinished indication whose value is the raw id
        // of the prompt that played.
        assertEquals(IndicationFromHeadset.Identifier.AudioPromptFinished, indication!!.identifier)
        assertEquals(PlayAudioPrompt.AudioPromptID.PreSweep.rawValue, indication!!.value)
        send(SetCalibrationRouting(SetCalibrationRouting.Mode.None).requestParsed({ done() }, ::done))
        send(SetPlaybackSource(SetPlaybackSource.Source.CSR).requestParsed({ done() }, ::done))
        send(RouteDSP(RouteDSP.Mode.Playback).requestParsed({ done() }, ::done))
        send(StopCapsense().requestParsed({ done() }, ::done))
        // The four settings are read back from the headset together after all four commands have
        // completed.
        assertEquals(listOf(2, 1, 0, false), listOf(headset.calibrationRouting, headset.playbackSource, headset.dspMode, headset.capsense))
        send(StartInsertionDetection().requestParsed({ done() }, ::done))
        // Read while insertion detection is running: the headset returns eight bytes, each 200.
        val data = send(GetInsertionData(true).requestParsed(::done, ::done)) as GetInsertionData.Data
        assertArrayEquals(ByteArray(8) { 200.toByte() }, data.values)
        send(StopInsertionDetection().requestParsed({ done() }, ::done))
        assertEquals(Unit, send(PlayNameAudio(0).requestParsed({ done() }, ::done)))
        assertEquals(true, send(GetFrequencyResponseStatus(2, 4).requestParsed(::done, ::done)))
        assertEquals(true, send(GetNoiseFrequencyResponseStatus().requestParsed(::done, ::done)))
        assertEquals(Unit, send(AbortTesting().requestParsed({ done() }, ::done)))
        send(StartCapsense().requestParsed({ done() }, ::done))
        assertEquals(true, headset.capsense)
    }

    @Test
    fun deviceCommandsRoundTrip() {
        connect()
        // The battery level is set directly on the headset. Reading it updates both the parsed
        // response and device.batteryPercentage.
        headset.battery = 42
        assertEquals(ReadBattery.Response(42), send(ReadBattery().requestParsed(device, ::done, ::done)))
        assertEquals(42, device.batteryPercentage)
        send(EnterDiscoverable(120).requestParsed({ done() }, ::done))
        send(ClearPDL().requestParsed({ done() }, ::done))
        assertEquals(Pair(120, true), Pair(headset.discoverableSeconds, headset.pairedDevicesCleared))
        // Sealed payloads have 16 bytes less room: both directions fill their packets
        assertEquals(0, send(SpeedTest(SpeedTest.Direction.ToHeadset, true, true).requestParsed(::done, ::done)))
        // Worked numbers: unsealed bidirectional reports 182 and sealed reports 182 − 16 = 166.
        assertEquals(166, send(SpeedTest(SpeedTest.Direction.Bidirectional, true, true).requestParsed(::done, ::done)))
        assertEquals(182, send(SpeedTest(SpeedTest.Direction.Bidirectional, false, false).requestParsed(::done, ::done)))
        // ResetDevice is queued without callbacks, so the test waits on the headset's reset
        // counter instead of outcome.
        ResetDevice().requestParsed().queue(device)
        waitUntil { headset.resets == 1 }
    }

    @Test
    fun wrongLengthReplyIsInvalidDecryptedResponse() {
        connect()
        // A two-byte reply replaces the headset's answer. The failure is reported as
        // InvalidDecryptedResponse, and the cached profile id keeps the 0 read at connect.
        headset.replyOverride = byteArrayOf(1, 2)
        val error = send(GetCurrentProfileID().requestParsed(device, ::done, ::done))
        assertTrue(error is BluetoothRequestError.InvalidDecryptedResponse)
        assertEquals(0, device.currentProfileID)
    }

    @Test
    fun sessionComesFromTheServerAndIsReusedOffline() {
        // With no network and no session yet, connect fails with a HumanReadableException. Its
        // message is compared with the resource id turned into a string.
        connect(false)
        assertEquals(R.string.connecting_failure_offline_first.toString(), (outcome as HumanReadableException).message)
        // The firmware record the server returns. Its language codes must come out on the device
        // as Languages values, in the same order.
        rule.server.bluetooth.latestFirmware = mapOf("name" to "5.4", "description" to "", "info_url" to "", "created_at" to 0,
            "firmware_version" to 540, "persistent_store_version" to 1, "filesystem_version" to 1, "languages" to listOf("en", "ja"))
        connect()
        // An online connect marks the server user as having connected and stores a Bluetooth
        // session id in APIManager.
        assertTrue(rule.server.users[0].hasConnectedCyvidor && APIManager.bluetoothSessionID != null)
        assertEquals(listOf(Languages.english, Languages.japanese), device.firmwareUpgradeInfo!!.languages)
        NuraBluetoothManager.disconnect()
        // Offline after a session was stored: the connect succeeds with connectToNetwork false,
        // and commands still decrypt using the reused session.
        connect(false)
        assertEquals(Pair(NuraBluetoothManager.State.CONNECTED, false), Pair(NuraBluetoothManager._state, device.connectToNetwork))
        assertEquals(ReadBattery.Response(80), send(ReadBattery().requestParsed(device, ::done, ::done)))
    }

    @Test
    fun tamperedSealedReplyFailsAndTheSessionGoesOn() {
        connect()
        // Only the next reply is corrupted. The first read fails with DecryptionFailed, and the
        // second succeeds without reconnecting, so one bad reply doesn't end the session.
        headset.tamperNextReply = true
        assertEquals(BluetoothRequestError.DecryptionFailed, send(ReadBattery().requestParsed(device, ::done, ::done)))
        assertEquals(ReadBattery.Response(80), send(ReadBattery().requestParsed(device, ::done, ::done)))
    }
}
