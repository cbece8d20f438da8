/*
 * Drives one headset. connect opens an RFCOMM socket on a worker thread, then chains the device
 * info read, the session key exchange and 21 state reads, each queued from the previous step's
 * success. Every request passes through one main-thread queue with a single request in flight. A
 * daemon reader thread splits incoming bytes into GAIA frames and posts them to the main thread,
 * where replies are matched to the in-flight sub-command and indications update the caches and are
 * rebroadcast. Sealed traffic uses AES-GCM with per-direction counters that restart with each
 * session key.
 */
package com.cyvidor.android.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.cyvidor.android.R
import com.cyvidor.android.api.endpoints.BluetoothSessionAPI
import com.cyvidor.android.commands.GAIAResponse
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.encrypted.ReadBattery
import com.cyvidor.android.commands.encrypted.anc.GetANCState
import com.cyvidor.android.commands.encrypted.buttons.GetButtonConfiguration
import com.cyvidor.android.commands.encrypted.eu_attenuation.GetEUAttenuation
import com.cyvidor.android.commands.encrypted.generic_mode.IsGenericModeEnabled
import com.cyvidor.android.commands.encrypted.kickit.GetKickitEnabled
import com.cyvidor.android.commands.encrypted.kickit.GetKickitParams
import com.cyvidor.android.commands.encrypted.profile.GetCurrentProfileID
import com.cyvidor.android.commands.encrypted.profile.GetProfileName
import com.cyvidor.android.commands.encrypted.profile.GetVisualisationData
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import com.cyvidor.android.commands.unencrypted.EntryAppEncryptedResponse
import com.cyvidor.android.commands.unencrypted.indications.IndicationFromHeadset
import com.cyvidor.android.types.ANCState
import com.cyvidor.android.types.ButtonConfiguration
import com.cyvidor.android.types.FirmwareUpgradeInfo
import com.cyvidor.android.types.HumanReadableException
import com.cyvidor.android.types.KickitParams
import com.cyvidor.android.types.ProfileData
import com.cyvidor.android.types.VisualisationData
import com.cyvidor.android.utils.Language
import com.cyvidor.android.utils.Languages
import com.cyvidor.android.utils.toPositiveInt
import timber.log.Timber
import java.io.DataInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.util.ArrayDeque
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The company's headphones over GAIA on an RFCOMM link, and the app's cache of their state.
 * current* values come from the per-profile caches and the current profile. pending* values are set
 * by commands only while a write is in flight; otherwise they read as the current ones.
 */
class NuraBluetoothDevice(val device: BluetoothDevice, val connectToNetwork: Boolean) {
    companion object {
        /**
         * Sent on each connect progress step. The intent has no extras, so receivers re-read the
         * device.
         */
        const val ACTION_CONNECTING_STATUS_CHANGED = "com.cyvidor.android.ACTION_CONNECTING_STATUS_CHANGED"
        /**
         * Sent for each indication, after the cached state has been updated.
         */
        const val ACTION_INDICATION_RECEIVED = "com.cyvidor.android.ACTION_INDICATION_RECEIVED"
        // The indication's whole GAIA packet, for GAIAResponse.parse
        const val EXTRA_PAYLOAD = "com.cyvidor.android.EXTRA_PAYLOAD"
        /**
         * The service record the RFCOMM socket connects to.
         */
        val GAIA_UUID: UUID = UUID.fromString("6b1f3c2a-8d4e-4f0a-9c71-2e5d0a3b7c19")
        // Room for the body after the sub-command byte; sealing adds a 16-byte tag, so a sealed
        // command carries 167 bytes of payload and a plain one 183.
        const val MAX_BODY = 183
        /**
         * The GCM tag length in bytes; crypt passes it to the cipher as 128 bits.
         */
        const val TAG_LENGTH = 16
        /**
         * Bytes of the device info reply that hold the serial, after the 2 version bytes.
         */
        const val SERIAL_LENGTH = 16
        /**
         * Used when a request gives no timeoutMillis.
         */
        private const val DEFAULT_TIMEOUT = 10000L
        /**
         * Preferences file mapping each serial to its last "key:wrappedKey" pair, for offline
         * reuse.
         */
        private const val SESSIONS = "bluetooth_sessions"
    }

    /**
     * Per-calibration state, dropped by resetScratch().
     */
    class Scratch {
        var guestCalibration = false
        var nameToWrite: String? = null
        var guestAge: Int? = null
        var guestConsents: Map<Int, String>? = null
        var profileToWrite: Int? = null
        var csid: Int? = null
        var colourValue: Float? = null
        var numInsertionFailures = 0
    }

    /**
     * Only resetScratch replaces it. Code that took a reference before a reset keeps the old
     * values.
     */
    var scratch = Scratch()
        private set

    fun resetScratch() {
        scratch = Scratch()
    }

    var firmwareVersion: Int? = null
    var firmwareVersionString: String? = null
    /**
     * Set only on online connections; an offline connection leaves the previous value.
     */
    var firmwareUpgradeInfo: FirmwareUpgradeInfo? = null
    var serialNumber: String? = null
    var batteryPercentage = 0

    var currentProfileID: Int? = null
    /**
     * Storing null makes it read as currentProfileID again.
     */
    var pendingProfileID: Int? = null
        get() = field ?: currentProfileID

    // Indexed by profile ID, slots 0 to 2
    val profileData = MutableList<ProfileData?>(3) { null }
    val visualisationData = MutableList<VisualisationData?>(3) { null }
    val ancState = MutableList<ANCState?>(3) { null }
    val kickitEnabled = MutableList<Boolean?>(3) { null }
    val kickitState = MutableList<KickitParams?>(3) { null }
    val buttonConfigurations = MutableList<ButtonConfiguration?>(3) { null }

    /**
     * Counts filled profile slots; for example, slots 0 and 2 filled give 2.
     */
    val profilesPresent get() = profileData.count { it != null }
    /**
     * getOrNull turns an ID outside 0 to 2 into null instead of throwing.
     */
    val pendingProfileData get() = pendingProfileID?.let { profileData.getOrNull(it) }
    val currentVisualisationData get() = currentProfileID?.let { visualisationData.getOrNull(it) }
    val pendingVisualisationData get() = pendingProfileID?.let { visualisationData.getOrNull(it) }

    val currentANCState get() = currentProfileID?.let { ancState.getOrNull(it) }
    var pendingANCEnabled: Boolean? = null
        get() = field ?: currentANCState?.ancEnabled
    var pendingPassthroughEnabled: Boolean? = null
        get() = field ?: currentANCState?.passthroughEnabled

    var currentGenericModeEnabled: Boolean? = null
    var pendingGenericModeEnabled: Boolean? = null
        get() = field ?: currentGenericModeEnabled

    val currentKickitEnabled get() = currentProfileID?.let { kickitEnabled.getOrNull(it) }
    val currentKickitState get() = currentProfileID?.let { kickitState.getOrNull(it) }
    /**
     * Has no pending value of its own and always reads as the current one.
     */
    val pendingKickitEnabled get() = currentKickitEnabled
    var pendingKickitState: KickitParams? = null
        get() = field ?: currentKickitState

    val currentButtonConfiguration get() = currentProfileID?.let { buttonConfigurations.getOrNull(it) }

    var analogAttenuation: Int? = null
    var digitalAttenuation: Int? = null
    /**
     * Null until the analog value is known. It is true if either value is non-zero, e.g. analog 0
     * and digital 3 give true, while 0 and 0 give false.
     */
    val euAttenuationEnabled get() = analogAttenuation?.let { it != 0 || digitalAttenuation != 0 }

    /**
     * Replaced by the languages reply, the last step of connect.
     */
    var currentLanguage: Language = Languages.english
    var availableLanguages = listOf<Language>()

    /**
     * Run once when the link drops or is closed; the manager listens here.
     */
    var onDisconnected: (() -> Unit)? = null

    /**
     * The queue, the in-flight slot and the socket field below are only touched on this
     * main-thread handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The application context, set by connect. Broadcasts and the session store need connect to
     * have run.
     */
    private lateinit var context: Context
    private var socket: BluetoothSocket? = null
    private var reader: Thread? = null
    private val requests = ArrayDeque<BluetoothRequest>()
    /**
     * The one request sent and still waiting for its reply; null when the link is idle.
     */
    private var inFlight: BluetoothRequest? = null
    /**
     * Fails the in-flight request with Timeout, then frees the slot for the next one.
     */
    private val timeout = Runnable {
        finish()?.let { it.failure(BluetoothRequestError.Timeout) }
        sendNext()
    }
    /**
     * Null until startSession and after disconnect. Sealing without a key fails with
     * DecryptionFailed.
     */
    private var sessionKey: SecretKeySpec? = null
    /**
     * Nonce counters for each direction; both go back to zero with every new key.
     */
    private var sealedSent = 0L
    private var sealedReceived = 0L

    /**
     * Opens the link, sets up the encrypted session and reads the headset's state. Every callback
     * runs on the main thread.
     */
    fun connect(context: Context, onProgress: (Float) -> Unit, onSuccess: () -> Unit, onFailure: (Exception?) -> Unit) {
        // Keeps the application context, which outlives the caller's activity.
        this.context = context.applicationContext
        // Reports progress to the caller and broadcasts the change as well.
        val progress = { fraction: Float ->
            onProgress(fraction)
            this.context.sendBroadcast(Intent(ACTION_CONNECTING_STATUS_CHANGED))
        }
        // The socket connect blocks, so it runs off the main thread and hands the socket back
        // through the handler.
        Thread {
            try {
                val s = device.createRfcommSocketToServiceRecord(GAIA_UUID)
                s.connect()
                handler.post {
                    // The socket is set on the main thread before any request is queued, because
                    // send reads it.
                    socket = s
                    startReading(s)
                    progress(0.1f)
                    readDeviceInfo(progress, onSuccess, onFailure)
                }
            } catch (e: IOException) {
                // A failed socket connect reaches the caller as the IOException itself.
                handler.post { onFailure(e) }
            }
        }.start()
    }

    private fun readDeviceInfo(progress: (Float) -> Unit, onSuccess: () -> Unit, onFailure: (Exception?) -> Unit) {
        // Reply: firmware version (16 bits, big endian), serial (NUL padded), firmware version text
        EntryAppEncrypted("get device info", GAIASubCommandID.GetDeviceInfo, null, false).request({ response ->
            val info = response.payloadExcludingStatus
            // Needs at least 18 bytes: 2 for the version and 16 for the serial. The version text
            // may be empty.
            if (info.size < 2 + SERIAL_LENGTH) {
                onFailure(Exception(BluetoothRequestError.InvalidDecryptedResponse(response).toString()))
                return@request
            }
            // For example, bytes 1 and 44 give 1 * 256 + 44 = 300.
            firmwareVersion = (info[0].toPositiveInt() shl 8) or info[1].toPositiveInt()
            // NUL padding is trimmed; for example, "AB12" followed by twelve NULs gives "AB12".
            serialNumber = String(info, 2, SERIAL_LENGTH).trim('\u0000')
            firmwareVersionString = String(info, 2 + SERIAL_LENGTH, info.size - 2 - SERIAL_LENGTH)
            progress(0.2f)
            // The serial and version must be set here, because openSession reads them.
            openSession(progress, onSuccess, onFailure)
        }, { onFailure(Exception(it.toString())) }).queue(this)
    }

    /**
     * Online, the server hands out a new session key and the same key wrapped with the headset's
     * device key. Offline, the session of the last online connection to these headphones is used
     * again. The headset unwraps the key it is sent.
     */
    private fun openSession(progress: (Float) -> Unit, onSuccess: () -> Unit, onFailure: (Exception?) -> Unit) {
        // Holds one "key:wrappedKey" entry per serial.
        val sessions = context.getSharedPreferences(SESSIONS, Context.MODE_PRIVATE)
        if (connectToNetwork) {
            // Only readDeviceInfo calls openSession, after it has set the serial and version, so
            // both are non-null here.
            BluetoothSessionAPI.start(serialNumber!!, firmwareVersion!!, { session ->
                sessions.edit().putString(serialNumber, session.key + ":" + session.wrappedKey).apply()
                // Language codes that getByCode doesn't know are dropped from the upgrade's list.
                firmwareUpgradeInfo = session.upgrade?.run {
                    FirmwareUpgradeInfo(name, description, infoURL, createdAt, targetFirmwareVersion, targetPersistentStoreVersion,
                        targetFilesystemVersion, languages.mapNotNull { Languages.getByCode(it) })
                }
                startSession(session.key, session.wrappedKey, progress, onSuccess, onFailure)
            }, onFailure)
            return
        }
        // Null when these headphones have never connected online.
        val saved = sessions.getString(serialNumber, null)?.split(":")
        if (saved == null) {
            // Offline with no saved session for this serial, the connection can't continue.
            onFailure(HumanReadableException(R.string.connecting_failure_offline_first))
            return
        }
        // Reuses the key and wrapped key from the last online connection to this serial.
        startSession(saved[0], saved[1], progress, onSuccess, onFailure)
    }

    private fun startSession(key: String, wrappedKey: String, progress: (Float) -> Unit, onSuccess: () -> Unit, onFailure: (Exception?) -> Unit) {
        // The wrapped key is sent unsealed, as raw bytes. Its success starts the state reads.
        EntryAppEncrypted("start session", GAIASubCommandID.StartSession, Base64.decode(wrappedKey, Base64.NO_WRAP), false).request({
            progress(0.3f)
            readState(progress, onSuccess, onFailure)
        }, { onFailure(Exception(it.toString())) }).queue(this)
        // Everything queued after the session start is sealed with the new key
        sessionKey = SecretKeySpec(Base64.decode(key, Base64.NO_WRAP), "AES")
        // Sealing happens in send, not at queue time. readState queues only after the start
        // session reply, so its requests see this key and zeroed counters.
        sealedSent = 0
        sealedReceived = 0
    }

    private fun readState(progress: (Float) -> Unit, onSuccess: () -> Unit, onFailure: (Exception?) -> Unit) {
        // One current-profile read, five reads for each of the 3 slots, four device-wide reads and
        // the languages read: 1 + 15 + 4 + 1 = 21.
        val total = 21
        var done = 0
        // For example, after 7 replies progress is 0.3 + 0.7 * 7 / 21, about 0.533; the 21st reply
        // reaches 1.0.
        val step = { progress(0.3f + 0.7f * ++done / total) }
        var failed = false
        // Reports only the first failure; later ones are ignored.
        val fail = { error: BluetoothRequestError ->
            if (!failed) {
                failed = true
                onFailure(Exception(error.toString()))
            }
        }
        // All 20 reads are queued at once and go out one at a time in this order.
        queue(GetCurrentProfileID().requestParsed(this, { step() }, fail))
        for (id in 0..2) {
            queue(GetProfileName(id).requestParsed(this, { step() }, fail))
            queue(GetVisualisationData(id).requestParsed(this, { step() }, fail))
            queue(GetANCState(id).requestParsed(this, { step() }, fail))
            queue(GetKickitParams(id).requestParsed(this, { step() }, fail))
            queue(GetButtonConfiguration(this, id).requestParsed({ step() }, fail))
        }
        queue(GetKickitEnabled().requestParsed(this, { step() }, fail))
        queue(GetEUAttenuation().requestParsed(this, { step() }, fail))
        queue(IsGenericModeEnabled().requestParsed(this, { step() }, fail))
        queue(ReadBattery().requestParsed(this, { step() }, fail))
        // Reply: the current language's code, then the code of each available one (2 ASCII bytes
        // each). Firmware without voice languages sends nothing.
        EntryAppEncrypted("get languages", GAIASubCommandID.GetLanguages, null, true).request({ response ->
            val codes = String(response.payloadExcludingStatus).chunked(2)
            // For example, "enfrde" chunks to en, fr and de: en is current, and fr and de are
            // available. With no usable first code, English is used whenever getByCode gives null.
            currentLanguage = Languages.getByCode(codes.firstOrNull()) ?: Languages.english
            availableLanguages = codes.drop(1).mapNotNull { Languages.getByCode(it) }
            step()
            // Queued last and sent one at a time, so this reply arrives after all the others and
            // ends the connect.
            onSuccess()
        }, fail).queue(this)
    }

    /**
     * Hops to the main thread first, so the queue and the in-flight slot are only touched there,
     * whatever thread the caller is on.
     */
    fun queue(request: BluetoothRequest) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { queue(request) }
            return
        }
        requests.add(request)
        sendNext()
    }

    /**
     * One request is in flight at a time; the next goes out once it has its reply, failed or timed
     * out.
     */
    private fun sendNext() {
        // Loops so that a request that can't be sent (no socket, too long, no key) fails at once
        // and the next one is tried. Stops when the queue is empty or a request is in flight.
        while (inFlight == null) {
            val request = requests.poll() ?: return
            val error = send(request)
            if (error == null) {
                inFlight = request
                // The timer starts only once the request is actually written.
                handler.postDelayed(timeout, request.timeoutMillis ?: DEFAULT_TIMEOUT)
            } else {
                request.failure(error)
            }
        }
    }

    private fun send(request: BluetoothRequest): BluetoothRequestError? {
        // With no socket, the request fails without being written.
        val output = socket?.outputStream ?: return BluetoothRequestError.ConnectionLost
        // Checked before sealing. For example, a 170-byte payload sealed needs 186 bytes, which is
        // over 183 and fails; the same payload unsealed fits.
        if (request.payload.size + (if (request.encrypt) TAG_LENGTH else 0) > MAX_BODY) {
            return BluetoothRequestError.PayloadTooLong
        }
        val body = if (request.encrypt) {
            // The counter advances on every use, so no two sealed packets under one key share a
            // count.
            crypt(Cipher.ENCRYPT_MODE, 0, sealedSent++, request.command.rawValue, request.payload)
                ?: return BluetoothRequestError.DecryptionFailed
        } else {
            request.payload
        }
        // The command ID tells the headset whether the body is sealed.
        val commandID = if (request.encrypt) GAIAResponse.ENTRY_APP_ENCRYPTED else GAIAResponse.ENTRY_APP
        Timber.i("Sending ${request.name}")
        return try {
            // The packet body is the sub-command byte followed by the sealed or plain body.
            output.write(GAIAResponse.build(commandID, byteArrayOf(request.command.rawValue.toByte()) + body))
            output.flush()
            null
        } catch (e: IOException) {
            BluetoothRequestError.ConnectionLost
        }
    }

    /**
     * Cancels the pending timeout and takes the in-flight request; returns null when none is in
     * flight.
     */
    private fun finish(): BluetoothRequest? {
        handler.removeCallbacks(timeout)
        return inFlight.also { inFlight = null }
    }

    /**
     * AES-GCM with the session key. The nonce is the direction (0 from the app, 1 from the headset)
     * and that direction's count of sealed packets, so sealing adds only the 16-byte tag. The
     * sub-command byte is authenticated with the body.
     */
    private fun crypt(mode: Int, direction: Int, count: Long, subCommand: Int, input: ByteArray): ByteArray? {
        // Null means no session is open, and the caller reports DecryptionFailed.
        val key = sessionKey ?: return null
        // A 12-byte nonce: byte 0 is the direction, bytes 1 to 3 are zero and bytes 4 to 11 hold
        // the count big-endian. For example, headset packet 5 gives 01 00 00 00 00 00 00 00 00 00
        // 00 05.
        val nonce = ByteBuffer.allocate(12).put(direction.toByte()).putLong(4, count).array()
        return try {
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(mode, key, GCMParameterSpec(TAG_LENGTH * 8, nonce))
                // Tying the sub-command byte to the tag means a reply relabelled with another
                // sub-command fails to open.
                updateAAD(byteArrayOf(subCommand.toByte()))
                // On decrypt, a wrong tag throws AEADBadTagException, which is a
                // GeneralSecurityException, so the result is null.
                doFinal(input)
            }
        } catch (e: GeneralSecurityException) {
            null
        }
    }

    private fun startReading(s: BluetoothSocket) {
        reader = Thread {
            val input = DataInputStream(s.inputStream)
            try {
                while (true) {
                    // Skips to the next start of frame
                    if (input.readUnsignedByte() != 0xFF) continue
                    // The 0xFF just read is put back as the first header byte, so the frame is
                    // whole.
                    val header = ByteArray(GAIAResponse.HEADER_LENGTH)
                    header[0] = 0xFF.toByte()
                    input.readFully(header, 1, header.size - 1)
                    // The fourth header byte gives the payload length, 0 to 255.
                    val payload = ByteArray(header[3].toPositiveInt())
                    input.readFully(payload)
                    // Hands the whole frame to the main thread, where all parsing happens.
                    handler.post { received(header + payload) }
                }
            } catch (e: IOException) {
                // Only a failure on the current socket tears the link down. After disconnect the
                // socket field is null, so a read ending on the closed socket does nothing.
                handler.post { if (socket === s) disconnect() }
            }
        }.apply {
            // A daemon thread does not keep the process alive.
            isDaemon = true
            start()
        }
    }

    private fun received(packet: ByteArray) {
        // Packets GAIAResponse can't parse are ignored.
        val response = GAIAResponse.parse(packet) ?: return
        when (response.commandID) {
            GAIAResponse.INDICATION -> indicated(packet, response)
            // Replies carry the command ID with the ACK bit set. Plain replies pass through
            // unchanged; sealed ones are opened with direction 1.
            GAIAResponse.ENTRY_APP or GAIAResponse.ACK, GAIAResponse.ENTRY_APP_ENCRYPTED or GAIAResponse.ACK -> {
                // A reply with no sub-command byte is ignored.
                if (response.payload.isEmpty()) return
                val subCommand = response.payload[0].toPositiveInt()
                val sealed = response.payload.copyOfRange(1, response.payload.size)
                // Every sealed reply counts, even a late one, so both sides keep the same count
                val body = if (response.commandID == GAIAResponse.ENTRY_APP or GAIAResponse.ACK) sealed
                    else crypt(Cipher.DECRYPT_MODE, 1, sealedReceived++, subCommand, sealed)
                // A reply that doesn't match the in-flight sub-command, e.g. one arriving after
                // its timeout, is logged and dropped.
                if (inFlight?.command?.rawValue != subCommand) {
                    Timber.e("Dropped a reply to sub-command $subCommand")
                    return
                }
                val request = finish()!!
                // An empty body has no status byte and fails as CommandFailed(-1).
                val status = body?.getOrNull(0)?.toPositiveInt() ?: -1
                when {
                    body == null -> request.failure(BluetoothRequestError.DecryptionFailed)
                    status != 0 -> request.failure(BluetoothRequestError.CommandFailed(status))
                    else -> request.success(EntryAppEncryptedResponse(status, body.copyOfRange(1, body.size)))
                }
                // Sends the next waiting request now that the slot is free.
                sendNext()
            }
        }
    }

    /**
     * The cached state is updated before the screens hear of the indication.
     */
    private fun indicated(packet: ByteArray, response: GAIAResponse) {
        // Indications that IndicationFromHeadset can't parse are neither cached nor broadcast.
        val indication = IndicationFromHeadset.parse(response) ?: return
        val profileID = currentProfileID
        when (indication.identifier) {
            // A value of 1 means enabled; any other value means disabled.
            IndicationFromHeadset.Identifier.GenericModeEnabledChanged -> currentGenericModeEnabled = indication.value == 1
            // Ignored while no current profile is known.
            IndicationFromHeadset.Identifier.KickitEnabledChanged -> if (profileID != null) kickitEnabled[profileID] = indication.value == 1
            IndicationFromHeadset.Identifier.ANCParametersChanged -> if (profileID != null) {
                // Bit 0 is ANC and bit 1 is passthrough: value 3 turns both on, and 2 turns on
                // only passthrough.
                ancState[profileID] = ANCState(indication.value and 1 != 0, indication.value and 2 != 0)
            }
            else -> {}
        }
        // The whole packet goes along, so receivers can parse it again with GAIAResponse.parse.
        context.sendBroadcast(Intent(ACTION_INDICATION_RECEIVED).putExtra(EXTRA_PAYLOAD, packet))
    }

    /**
     * Closes the link. Every waiting request fails with ConnectionLost.
     */
    fun disconnect() {
        // A second call, or a call before connecting, does nothing.
        val s = socket ?: return
        // Cleared first so the reader's failure and any request queued from a failure callback
        // find no socket.
        socket = null
        sessionKey = null
        try {
            s.close()
        } catch (e: IOException) {
            Timber.e(e)
        }
        // Closing the socket is what ends the reader's blocking read.
        reader?.interrupt()
        // The in-flight request comes first, then the queue in order. The queue is emptied before
        // any callback runs.
        val waiting = listOfNotNull(finish()) + requests
        requests.clear()
        waiting.forEach { it.failure(BluetoothRequestError.ConnectionLost) }
        // Runs after every waiting request has been failed.
        onDisconnected?.invoke()
    }
}
