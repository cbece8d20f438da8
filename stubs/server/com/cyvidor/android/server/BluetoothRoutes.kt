// Stands in for the web API's Bluetooth session endpoint: it knows each headset's device key and hands out session keys wrapped with it.
package com.cyvidor.android.server

import com.cyvidor.android.server.StandInServer.HttpError
import com.cyvidor.stubs.headset.HeadsetStandIn
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class BluetoothState {
    // Serial to device key of the headphones the company made: here the headset stand-in
    val deviceKeys = mutableMapOf(HeadsetStandIn.SERIAL to HeadsetStandIn.DEVICE_KEY)
    val sessions = mutableMapOf<Int, String>()
    // User id to the serial of that user's latest session
    val serials = mutableMapOf<Long, String>()
    // Set before use: the messages handed out on connecting, and the newest firmware, offered to
    // older headsets (the shape BluetoothSessionAPI.FirmwareUpgrade decodes)
    var connectBlockingMessage: String? = null
    var connectNonBlockingMessage: String? = null
    var latestFirmware: Map<String, Any?>? = null
}

val StandInServer.bluetooth get() = state("bluetooth") { BluetoothState() }

fun StandInServer.bluetoothRoutes() {
    route("bluetooth/session", auth = true) { call ->
        val serial = call.string("serial")!!
        val deviceKey = bluetooth.deviceKeys[serial] ?: throw HttpError(404, "These headphones are not known")
        val key = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val wrappedKey = Cipher.getInstance("AESWrap").run {
            init(Cipher.WRAP_MODE, SecretKeySpec(deviceKey, "AES"))
            wrap(SecretKeySpec(key, "AES"))
        }
        call.user!!.hasConnectedCyvidor = true
        val bsid = bluetooth.sessions.size + 1
        bluetooth.sessions[bsid] = serial
        bluetooth.serials[call.user!!.id] = serial
        val upgrade = bluetooth.latestFirmware?.takeIf { it["firmware_version"] as Int > (call.int("firmware_version") ?: 0) }
        log("bluetooth session $bsid for $serial")
        mapOf("bsid" to bsid, "key" to Base64.getEncoder().encodeToString(key),
                "wrapped_key" to Base64.getEncoder().encodeToString(wrappedKey),
                "bm" to bluetooth.connectBlockingMessage, "nbm" to bluetooth.connectNonBlockingMessage, "upgrade" to upgrade)
    }
}
