// Stands in for the company's headphones: paired and A2DP-connected through Robolectric's Bluetooth shadows, answering the app's GAIA packets over RFCOMM.
package com.cyvidor.stubs.headset

import android.bluetooth.BluetoothA2dp
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.GAIAResponse
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.GAIASubCommandID.*
import com.cyvidor.android.commands.unencrypted.indications.IndicationFromHeadset
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.DataInputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Attach with `HeadsetStandIn().attach(context)`, then `NuraBluetoothManager.start(context)`;
 * `detach(context)` takes it away again. Its state is plain fields a test may read and set.
 */
class HeadsetStandIn {
    companion object {
        const val SERIAL = "CY0000000001"
        const val ADDRESS = "00:1C:3D:00:00:01"
        // Only the headset and the server know it; the server wraps each session key with it
        val DEVICE_KEY = ByteArray(16) { (it * 37 + 11).toByte() }
        const val OK = 0
        const val NOT_SUPPORTED = 1
        const val INVALID = 2
        const val NOT_AUTHENTICATED = 3
        private val PLAIN_ALLOWED = setOf(GetDeviceInfo, StartSession, SpeedTestToHeadsetUnauthRsp,
            SpeedTestFromHeadsetUnauthRsp, SpeedTestBidirectionalUnauthRsp, SpeedTestToHeadsetAuthRsp,
            SpeedTestFromHeadsetAuthRsp, SpeedTestBidirectionalAuthRsp)
    }

    class Profile(var name: String?, var colour: Float) {
        var left = FloatArray(12) { colour * it }
        var right = FloatArray(12) { colour * (12 - it) }
        var anc = true
        var passthrough = false
        var kickit = byteArrayOf(2, 1, 3)
        var kickitEnabled = true
        var buttons = byteArrayOf(1, 1, 3, 3, 8, 8)
    }

    val profiles = arrayOf(Profile("Alice", 0.25f), Profile("Bob", 0.75f), Profile(null, 0f))
    var currentProfile = 0
    var genericMode = false
    var temporaryANC: Pair<Boolean, Boolean>? = null
    var analog = 0
    var digital = 0
    var battery = 80
    var firmwareVersion = 537
    var firmwareVersionString = "5.3.7"
    var language = "en"
    var languages = listOf("en", "fr", "de")
    val volume = IntArray(3) { 8 }
    var playbackSource = -1
    var calibrationRouting = -1
    var dspMode = -1
    var capsense = true
    var insertionDetection = false
    // Off the head, insertion detection reads both sides as not inserted and no frequency response is ready
    var onHead = true
    var discoverableSeconds = 0
    var pairedDevicesCleared = false
    var resets = 0
    var lastPrompt = -1

    // For tests: the next reply's data after the status, and a flipped bit in the next sealed reply
    var replyOverride: ByteArray? = null
    var tamperNextReply = false
    // For tests: after installing, the headset drops off and does not come back
    var staysAwayAfterInstall = false

    lateinit var device: BluetoothDevice
    private lateinit var context: Context
    // The thread serving the current attachment; an older one stops by itself
    @Volatile private var serving: Thread? = null
    private val running get() = serving === Thread.currentThread()
    private var output: OutputStream? = null
    private var sessionKey: SecretKeySpec? = null
    private var received = 0L
    private var sent = 0L

    fun attach(context: Context): BluetoothDevice {
        this.context = context
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice(ADDRESS)
        shadowOf(device).setName("Cyvidor headphones")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(device))
        val a2dp = Shadow.newInstanceOf(BluetoothA2dp::class.java)
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED)
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp)
        serving = Thread { serve() }.apply { isDaemon = true }
        serving!!.start()
        a2dpChanged(context, BluetoothProfile.STATE_CONNECTED)
        return device
    }

    fun detach(context: Context) {
        serving = null
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp::class.java))
        a2dpChanged(context, BluetoothProfile.STATE_DISCONNECTED)
    }

    private fun a2dpChanged(context: Context, state: Int) = context.sendBroadcast(Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
        .putExtra(BluetoothProfile.EXTRA_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, device))

    fun indicate(identifier: IndicationFromHeadset.Identifier, value: Int) =
        write(GAIAResponse.INDICATION, byteArrayOf(identifier.rawValue.toByte(), value.toByte()))

    /**
     * Robolectric hands every caller of createRfcommSocketToServiceRecord one shared socket until
     * ShadowBluetoothDevice.reset(); the headset takes the one the app connects and serves it.
     */
    private fun serve() {
        while (running) {
            val socket = device.createRfcommSocketToServiceRecord(NuraBluetoothDevice.GAIA_UUID)
            while (running && !socket.isConnected) Thread.sleep(2)
            if (!running) return
            ShadowBluetoothDevice.reset()
            val shadow = Shadow.extract<ShadowBluetoothSocket>(socket)
            val input = DataInputStream(shadow.outputStreamSink)
            output = shadow.inputStreamFeeder
            sessionKey = null
            while (running && socket.isConnected) {
                if (input.available() == 0) {
                    Thread.sleep(2)
                    continue
                }
                val header = ByteArray(GAIAResponse.HEADER_LENGTH)
                input.readFully(header)
                val payload = ByteArray(header[3].toInt() and 0xFF)
                input.readFully(payload)
                val packet = GAIAResponse.parse(header + payload) ?: continue
                if (packet.payload.isNotEmpty()) handle(packet.commandID, packet.payload)
            }
            output = null
        }
    }

    @Synchronized
    private fun write(commandID: Int, payload: ByteArray) {
        output?.apply {
            write(GAIAResponse.build(commandID, payload))
            flush()
        }
    }

    private fun handle(commandID: Int, payload: ByteArray) {
        val subCommand = payload[0].toInt() and 0xFF
        val command = GAIASubCommandID.fromRaw(subCommand)
        val sealed = commandID == GAIAResponse.ENTRY_APP_ENCRYPTED
        val body = payload.copyOfRange(1, payload.size)
        val data = if (sealed) crypt(Cipher.DECRYPT_MODE, 0, received++, subCommand, body) else body
        val reply = when {
            data == null || (!sealed && command !in PLAIN_ALLOWED) -> byteArrayOf(NOT_AUTHENTICATED.toByte())
            else -> synchronized(this) { answer(command, data) }
        }
        // The speed test's sub-command picks how the reply travels; otherwise it goes as it came
        val sealReply = when (command) {
            SpeedTestToHeadsetAuthRsp, SpeedTestFromHeadsetAuthRsp, SpeedTestBidirectionalAuthRsp -> true
            SpeedTestToHeadsetUnauthRsp, SpeedTestFromHeadsetUnauthRsp, SpeedTestBidirectionalUnauthRsp -> false
            else -> sealed && data != null
        }
        val replyBody = if (sealReply) crypt(Cipher.ENCRYPT_MODE, 1, sent++, subCommand, reply)!! else reply
        if (sealReply && tamperNextReply) {
            tamperNextReply = false
            replyBody[0] = (replyBody[0].toInt() xor 1).toByte()
        }
        write((if (sealReply) GAIAResponse.ENTRY_APP_ENCRYPTED else GAIAResponse.ENTRY_APP) or GAIAResponse.ACK,
            byteArrayOf(subCommand.toByte()) + replyBody)
        if (command == PlayAudioPrompt && reply[0].toInt() == OK) indicate(IndicationFromHeadset.Identifier.AudioPromptFinished, lastPrompt)
        if (command == InstallUpgrade && reply[0].toInt() == OK) restart()
        // Tells of the selected profile's immersion and the ANC in effect (a temporary state set before the select stays)
        if (command == SelectProfile && reply[0].toInt() == OK) profiles[currentProfile].let { selected ->
            indicate(IndicationFromHeadset.Identifier.KickitEnabledChanged, if (selected.kickitEnabled) 1 else 0)
            val (anc, passthrough) = temporaryANC ?: Pair(selected.anc, selected.passthrough)
            indicate(IndicationFromHeadset.Identifier.ANCParametersChanged, (if (anc) 1 else 0) or (if (passthrough) 2 else 0))
        }
    }

    // Drops off once the reply is out and comes back, as after installing
    private fun restart() = Thread {
        Thread.sleep(500)
        detach(context)
        Thread.sleep(500)
        if (!staysAwayAfterInstall) attach(context)
    }.start()

    private fun crypt(mode: Int, direction: Int, count: Long, subCommand: Int, input: ByteArray): ByteArray? = try {
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(mode, sessionKey ?: return null, GCMParameterSpec(128, ByteBuffer.allocate(12).put(direction.toByte()).putLong(4, count).array()))
            updateAAD(byteArrayOf(subCommand.toByte()))
            doFinal(input)
        }
    } catch (e: GeneralSecurityException) {
        null
    }

    private fun answer(command: GAIASubCommandID?, p: ByteArray): ByteArray {
        replyOverride?.let {
            replyOverride = null
            return byteArrayOf(OK.toByte()) + it
        }
        val ok = byteArrayOf(OK.toByte())
        val profile = p.getOrNull(0)?.let { profiles.getOrNull(it.toInt()) }
        val current = profiles.getOrNull(currentProfile)
        val needsProfile = command in setOf(SelectProfile, GetProfileName, GetVisualisationData, DeleteProfile, GetANCState,
            SetANCState, GetKickitParams, SetKickitParams, GetButtonConfiguration, GetDoubleButtonConfiguration,
            SetButtonConfiguration, SetDoubleButtonConfiguration, PlayNameAudio, SetProfileName, SetVisualisationData)
        if (needsProfile && profile == null) return byteArrayOf(INVALID.toByte())
        return when (command) {
            GetDeviceInfo -> ok + byteArrayOf((firmwareVersion shr 8).toByte(), firmwareVersion.toByte()) +
                SERIAL.toByteArray().copyOf(NuraBluetoothDevice.SERIAL_LENGTH) + firmwareVersionString.toByteArray()
            StartSession -> try {
                val key = Cipher.getInstance("AESWrap").run {
                    init(Cipher.UNWRAP_MODE, SecretKeySpec(DEVICE_KEY, "AES"))
                    unwrap(p, "AES", Cipher.SECRET_KEY)
                }
                sessionKey = SecretKeySpec(key.encoded, "AES")
                received = 0
                sent = 0
                ok
            } catch (e: GeneralSecurityException) {
                byteArrayOf(NOT_AUTHENTICATED.toByte())
            }
            GetCurrentProfileID -> ok + currentProfile.toByte()
            SelectProfile -> if (profile!!.name == null) byteArrayOf(INVALID.toByte()) else ok.also { currentProfile = p[0].toInt() }
            GetProfileName -> ok + (if (profile!!.name == null) 0 else 1).toByte() + (profile.name ?: "").toByteArray().copyOf(16)
            GetVisualisationData -> if (profile!!.name == null) ok else ok + ByteBuffer.allocate(101).put(1)
                .putFloat(profile.colour).apply { profile.left.forEach { putFloat(it) }; profile.right.forEach { putFloat(it) } }.array()
            DeleteProfile -> ok.also {
                profile!!.name = null
                if (currentProfile == p[0].toInt()) currentProfile = 255
            }
            // Payload: slot, then the name (NUL padded)
            SetProfileName -> ok.also { profile!!.name = String(p, 1, p.size - 1).trim('\u0000') }
            // Payload: slot, then colour, 12 left and 12 right values (floats, big endian)
            SetVisualisationData -> ok.also {
                ByteBuffer.wrap(p, 1, p.size - 1).asFloatBuffer().run { profile!!.colour = get(); get(profile.left); get(profile.right) }
            }
            IsGenericModeEnabled -> ok + (if (genericMode) 1 else 0).toByte()
            EnableDisableGenericMode -> ok.also { genericMode = p[0].toInt() == 1 }
            GetANCState -> ok + byteArrayOf(if (profile!!.anc) 1 else 0, if (profile.passthrough) 1 else 0)
            SetANCState -> ok.also {
                // The current profile's own state takes effect again
                if (p[0].toInt() == currentProfile) temporaryANC = null
                if (p[1] != 0xFF.toByte()) profile!!.anc = p[1].toInt() == 1
                if (p[2] != 0xFF.toByte()) profile!!.passthrough = p[2].toInt() == 1
            }
            SetANCStateTemporarily -> ok.also { temporaryANC = Pair(p[0].toInt() == 1, p[1].toInt() == 1) }
            RestoreANCState -> ok.also { temporaryANC = null }
            GetKickitEnabled -> ok + (if (current?.kickitEnabled == true) 1 else 0).toByte()
            SetKickitEnabled -> ok.also { current?.kickitEnabled = p[0].toInt() == 1 }
            GetKickitParams -> ok + profile!!.kickit
            SetKickitParams -> ok.also { profile!!.kickit = p.copyOfRange(1, 4) }
            GetButtonConfiguration -> ok + profile!!.buttons.copyOf(2)
            GetDoubleButtonConfiguration -> ok + profile!!.buttons
            SetButtonConfiguration -> ok.also { p.copyInto(profile!!.buttons, 0, 1, 3) }
            SetDoubleButtonConfiguration -> ok.also { profile!!.buttons = p.copyOfRange(1, 7) }
            GetEUAttenuation -> ok + byteArrayOf(analog.toByte(), digital.toByte())
            SetEUAttenuation -> ok.also {
                analog = p[0].toInt() and 0xFF
                digital = p[1].toInt() and 0xFF
            }
            GetVolume -> ok + byteArrayOf(0, volume[0].toByte(), volume[1].toByte())
            SetVolume -> ok.also { volume[p[0].toInt()] = p[1].toInt() }
            SetPlaybackSource -> ok.also { playbackSource = p[0].toInt() }
            ReadBattery -> ok + battery.toByte()
            GetLanguages -> ok + (language + languages.joinToString("")).toByteArray()
            CalibrateMode -> ok.also { calibrationRouting = p[0].toInt() }
            RouteDSP -> ok.also { dspMode = p[0].toInt() }
            PlayAudioPrompt -> ok.also { lastPrompt = p[0].toInt() }
            PlayNameAudio, GetFrequencyResponseStatus, GetNoiseFrequencyResponseStatus -> if (command == PlayNameAudio) ok else ok + (if (onHead) 1 else 0).toByte()
            AbortTesting -> ok.also { insertionDetection = false }
            StartCapsense -> ok.also { capsense = true }
            StopCapsense -> ok.also { capsense = false }
            StartInsertionDetection -> ok.also { insertionDetection = true }
            StopInsertionDetection -> ok.also { insertionDetection = false }
            GetInsertionData -> ok + ByteArray(8) { (if (insertionDetection && onHead) 200 else 20).toByte() }
            EnterDiscoverable -> ok.also { discoverableSeconds = ((p[0].toInt() and 0xFF) shl 8) or (p[1].toInt() and 0xFF) }
            ClearPDL -> ok.also { pairedDevicesCleared = true }
            ResetDevice -> ok.also {
                resets++
                profiles.forEach { it.name = null }
                currentProfile = 255
                genericMode = false
            }
            // Payload: firmware version (16 bits, big endian), voice language code; restarts into them
            InstallUpgrade -> ok.also {
                firmwareVersion = ((p[0].toInt() and 0xFF) shl 8) or (p[1].toInt() and 0xFF)
                firmwareVersionString = firmwareVersion.toString().toList().joinToString(".")
                language = String(p, 2, 2)
            }
            SpeedTestToHeadsetAuthRsp, SpeedTestToHeadsetUnauthRsp -> ok
            // The reply fills its packet: 1 status byte, and 16 more for the tag when sealed
            SpeedTestFromHeadsetAuthRsp, SpeedTestBidirectionalAuthRsp -> ok + ByteArray(NuraBluetoothDevice.MAX_BODY - 17)
            SpeedTestFromHeadsetUnauthRsp, SpeedTestBidirectionalUnauthRsp -> ok + ByteArray(NuraBluetoothDevice.MAX_BODY - 1)
            null -> byteArrayOf(NOT_SUPPORTED.toByte())
        }
    }
}
