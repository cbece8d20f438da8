/*
 * Requests the kickit parameters for one profile and converts the three-byte reply into
 * KickitParams. The reply passes through two stages. RawData.parse maps the unsigned bytes to
 * Ints, and typed then turns each Int into its enum. A null from either stage goes to failure as
 * InvalidDecryptedResponse. On success the parameters are cached on the peripheral under the
 * requested profile ID before the caller is notified.
 */
package com.cyvidor.android.commands.encrypted.kickit

import com.igormaznitsa.jbbp.JBBPParser
import com.igormaznitsa.jbbp.mapper.Bin
import com.igormaznitsa.jbbp.mapper.BinType
import com.cyvidor.android.bluetooth.BluetoothRequest
import com.cyvidor.android.bluetooth.BluetoothRequestError
import com.cyvidor.android.bluetooth.NuraBluetoothDevice
import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.unencrypted.EntryAppEncrypted
import com.cyvidor.android.types.DRCState
import com.cyvidor.android.types.KickitGainState
import com.cyvidor.android.types.KickitParams
import com.cyvidor.android.types.LPFState
import timber.log.Timber

/**
 * The request payload is the profile ID as one byte. toByte keeps only the low 8 bits, so profile
 * 257 is sent as 1.
 */
class GetKickitParams(val profileID: Int) : EntryAppEncrypted(
    "get kickit params, profile ID: $profileID",
    GAIASubCommandID.GetKickitParams,
    byteArrayOf(profileID.toByte()),
    true
) {
    companion object {}

    fun requestParsed(
        peripheral: NuraBluetoothDevice,
        success: ((KickitParams) -> Unit),
        failure: ((BluetoothRequestError) -> Unit)
    ): BluetoothRequest {
        return this.request(
            success = onResponseReceived@ { response ->
                val typed = RawData.parse(response.payloadExcludingStatus)?.typed
                if (typed == null) {
                    Timber.e("Failed to parse")
                    return@onResponseReceived failure(
                        BluetoothRequestError.InvalidDecryptedResponse(
                            response
                        )
                    )
                }

                // The key is the profileID given to the constructor, not the peripheral's current
                // profile, so fetching another profile's parameters does not overwrite the active
                // one.
                peripheral.kickitState.set(profileID, typed)
                Timber.i("Parsed: $typed")
                success(typed)
            },
            failure = failure
        )
    }

    /**
     * The fields are Ints because the ubyte type yields values from 0 to 255. The fields keep the
     * order they are read from the reply: DRC, then LPF, then gain state.
     */
    private data class RawData(
        @field:Bin(type = BinType.UBYTE)
        val drcRaw: Int,
        @field:Bin(type = BinType.UBYTE)
        val lpfRaw: Int,
        @field:Bin(type = BinType.UBYTE)
        val kgsRaw: Int
    ) {
        companion object {
            fun parse(bytes: ByteArray): RawData? {
                // The field names in the schema must match the property names for mapTo to fill
                // them.
                return JBBPParser.prepare("ubyte drcRaw;ubyte lpfRaw;ubyte kgsRaw;").parse(bytes)
                    .mapTo(RawData::class.java)
            }
        }

        val typed: KickitParams?
            get() {
                // toByte turns values above 127 back into negative bytes. For example, 200 becomes
                // -56 before fromByte sees it.
                val drcState = DRCState.fromByte(drcRaw.toByte())
                val lpfState = LPFState.fromByte(lpfRaw.toByte())
                val kgsState = KickitGainState.fromByte(kgsRaw.toByte())

                // If any single byte does not match a known enum value, the result is null, and
                // the whole reply counts as invalid.
                return if (drcState != null && lpfState != null && kgsState != null) {
                    KickitParams(drcState, lpfState, kgsState)
                } else {
                    null
                }
            }
    }
}
