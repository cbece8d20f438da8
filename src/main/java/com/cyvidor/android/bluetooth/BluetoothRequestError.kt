/*
 * Lists the ways a headset request can fail; the device passes one of them to the request's
 * failure callback.
 */
package com.cyvidor.android.bluetooth

import com.cyvidor.android.commands.unencrypted.EntryAppEncryptedResponse

/**
 * Why a request failed. toString() is shown to users.
 */
sealed class BluetoothRequestError {
    /** The reply decrypted but does not fit the command. */
    class InvalidDecryptedResponse(val response: EntryAppEncryptedResponse) : BluetoothRequestError() {
        /**
         * Embeds the reply's own toString.
         */
        override fun toString() = "The headphones sent an unexpected reply ($response)."
    }

    /** The headset answered with a non-zero status. */
    class CommandFailed(val status: Int) : BluetoothRequestError() {
        /**
         * The status is -1 when the reply had no status byte at all.
         */
        override fun toString() = "The headphones could not carry out the command (status $status)."
    }

    /** The reply failed authentication, or there is no session key to seal with. */
    object DecryptionFailed : BluetoothRequestError() {
        override fun toString() = "The secure connection to the headphones failed."
    }

    /** The sealed or plain body is longer than a packet can carry. */
    object PayloadTooLong : BluetoothRequestError() {
        override fun toString() = "The command is too long for the headphones."
    }

    /**
     * No reply came within the request's timeoutMillis, or 10 seconds by default; the next request
     * then goes out.
     */
    object Timeout : BluetoothRequestError() {
        override fun toString() = "The headphones did not answer in time."
    }

    /** Not connected, or the link dropped before the reply came. */
    object ConnectionLost : BluetoothRequestError() {
        /**
         * Also given to every request still waiting when disconnect runs.
         */
        override fun toString() = "The connection to the headphones was lost."
    }
}
