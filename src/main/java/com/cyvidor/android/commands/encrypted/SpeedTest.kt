/*
 * Builds and sends a speed-test command whose sub-command and payload depend on the direction and
 * on which legs are authenticated. setupPacket picks one of six sub-commands from direction and
 * replyAuthenticated, and sizes the payload from sendAuthenticated. The constructor calls it once
 * for the sub-command and again for the payload, and encrypts only when sendAuthenticated is set.
 * requestParsed then gives the caller the length of the reply payload after the status.
 */
package com.cyvidor.android.commands.encrypted

import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import timber.log.Timber

class SpeedTest(
    val direction: Direction,
    val sendAuthenticated: Boolean,
    val replyAuthenticated: Boolean
) : EntryAppEncrypted(
    debugName = "speed test, direction: $direction, send authenticated: $sendAuthenticated, reply authenticated: $replyAuthenticated",
    command = setupPacket(direction, sendAuthenticated, replyAuthenticated).run{ subCommand },
    payload = setupPacket(direction, sendAuthenticated, replyAuthenticated).run{ payload },
    encrypt = sendAuthenticated
) {
    private val TAG = javaClass.simpleName

    enum class Direction {
        ToHeadset,
        FromHeadset,
        Bidirectional
    }

    companion object {
        data class PacketSetup(val subCommand: GAIASubCommandID, val payload: ByteArray)
        /**
         * The result depends only on the three arguments, so the two constructor calls agree. For
         * example, Bidirectional with sendAuthenticated true and replyAuthenticated false reaches
         * the final branch. It yields a 167-byte zeroed array whose first byte is 0xb8.
         */
        fun setupPacket(direction: Direction, sendAuthenticated: Boolean, replyAuthenticated: Boolean): PacketSetup {
            val maxLinkkeyPayloadSize = 167
            val maxGATTPayloadSize = 183
            val gattUUID = 0xa8
            val stdUUID = 0xb8

            // Payloads sent authenticated have less room than unauthenticated ones
            return if (direction == Direction.ToHeadset && replyAuthenticated) {
                PacketSetup(
                    GAIASubCommandID.SpeedTestToHeadsetAuthRsp,
                    ByteArray(if(sendAuthenticated) maxLinkkeyPayloadSize else maxGATTPayloadSize))
            } else if (direction == Direction.FromHeadset && replyAuthenticated) {
                // FromHeadset sends only a one-byte marker, whatever sendAuthenticated is.
                PacketSetup(GAIASubCommandID.SpeedTestFromHeadsetAuthRsp, byteArrayOf(gattUUID.toByte()))
            } else if (direction == Direction.Bidirectional && replyAuthenticated) {
                val payload = ByteArray(if(sendAuthenticated) maxLinkkeyPayloadSize else maxGATTPayloadSize)
                payload[0] = gattUUID.toByte()
                PacketSetup(GAIASubCommandID.SpeedTestBidirectionalAuthRsp, payload)
            } else if (direction == Direction.ToHeadset && !replyAuthenticated) {
                PacketSetup(
                    GAIASubCommandID.SpeedTestToHeadsetUnauthRsp,
                    ByteArray(if (sendAuthenticated) maxLinkkeyPayloadSize else maxGATTPayloadSize))
            } else if (direction == Direction.FromHeadset && !replyAuthenticated) {
                PacketSetup(
                    GAIASubCommandID.SpeedTestFromHeadsetUnauthRsp, byteArrayOf(stdUUID.toByte()))
            } else {
                val payload = ByteArray(if(sendAuthenticated) maxLinkkeyPayloadSize else maxGATTPayloadSize)
                payload[0] = stdUUID.toByte()
                PacketSetup(GAIASubCommandID.SpeedTestBidirectionalUnauthRsp, payload)
            }
        }
    }

    // Any reply length counts as success; the caller receives the byte count after the status.
    fun requestParsed(success: (Int) -> Unit, failure: (BluetoothRequestError) -> Unit): BluetoothRequest = request(success = { response ->
        Timber.i("Command acknowledged")
        success(response.payloadExcludingStatus.size)
    }, failure = failure)
}
