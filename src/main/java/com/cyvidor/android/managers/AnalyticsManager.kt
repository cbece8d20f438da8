/*
 * Uploads a snapshot of the selected Bluetooth device's settings on a repeating timer. The
 * snapshot holds the serial number, the current profile, and, for each of indices 0 to 2, the
 * kickit drc, lpf and kgs values, the enabled flag and six button assignments. start begins a
 * self-rescheduling loop: every outcome of submit ends in queueSubmit, either directly or through
 * the API callbacks, and queueSubmit posts the next submit after submitInterval. Each snapshot is
 * serialised to bytes and compared with the last accepted one, so unchanged settings are not sent
 * again.
 */
package com.cyvidor.android.managers

import android.os.Handler
import android.os.Looper
import com.cyvidor.android.api.endpoints.AnalyticsAPI
import com.cyvidor.android.bluetooth.NuraBluetoothManager
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream

object AnalyticsManager {

    /**
     * `10.toLong()` binds before the multiplication, so this is 1000 * 10L = 10,000 ms of delay
     * between attempts.
     */
    private var submitInterval = 1000 * 10.toLong()
    /**
     * Guards only start, so repeated start calls don't launch parallel loops. submit and
     * queueSubmit do not check it.
     */
    private var started = false
    /**
     * Stays null until the first successful upload, so the first complete snapshot is always sent.
     */
    private var previouslySubmittedData: ByteArray? = null

    fun start() {
        if (started) return
        started = true
        submit()
    }

    /**
     * Each call schedules exactly one future submit on the main looper. The loop only continues
     * because every path through submit calls this again.
     */
    fun queueSubmit() {
        Handler(Looper.getMainLooper()).postDelayed({
            submit()
        }, submitInterval)
    }

    fun submit() {
        val device = NuraBluetoothManager.selectedDevice

        // With no selected device nothing is read, and the attempt is retried after the interval.
        if (device == null) {
            queueSubmit()
            return
        }

        val serialNumber = device.serialNumber

        val kickitParams0 = device.kickitState[0]
        val drc0 = kickitParams0?.drc?.rawValue
        val lpf0 = kickitParams0?.lpf?.rawValue
        val kgs0 = kickitParams0?.kgs?.rawValue
        val kickitEnabled0 = device.kickitEnabled[0]
        val leftSingle0 = device.buttonConfigurations[0]?.leftSingle?.value
        val leftDouble0 = device.buttonConfigurations[0]?.leftDouble?.value
        val leftLong0 = device.buttonConfigurations[0]?.leftLong?.value
        val rightSingle0 = device.buttonConfigurations[0]?.rightSingle?.value
        val rightDouble0 = device.buttonConfigurations[0]?.rightDouble?.value
        val rightLong0 = device.buttonConfigurations[0]?.rightLong?.value

        val kickitParams1 = device.kickitState[1]
        val drc1 = kickitParams1?.drc?.rawValue
        val lpf1 = kickitParams1?.lpf?.rawValue
        val kgs1 = kickitParams1?.kgs?.rawValue
        val kickitEnabled1 = device.kickitEnabled[1]
        val leftSingle1 = device.buttonConfigurations[1]?.leftSingle?.value
        val leftDouble1 = device.buttonConfigurations[1]?.leftDouble?.value
        val leftLong1 = device.buttonConfigurations[1]?.leftLong?.value
        val rightSingle1 = device.buttonConfigurations[1]?.rightSingle?.value
        val rightDouble1 = device.buttonConfigurations[1]?.rightDouble?.value
        val rightLong1 = device.buttonConfigurations[1]?.rightLong?.value

        val kickitParams2 = device.kickitState[2]
        val drc2 = kickitParams2?.drc?.rawValue
        val lpf2 = kickitParams2?.lpf?.rawValue
        val kgs2 = kickitParams2?.kgs?.rawValue
        val kickitEnabled2 = device.kickitEnabled[2]
        val leftSingle2 = device.buttonConfigurations[2]?.leftSingle?.value
        val leftDouble2 = device.buttonConfigurations[2]?.leftDouble?.value
        val leftLong2 = device.buttonConfigurations[2]?.leftLong?.value
        val rightSingle2 = device.buttonConfigurations[2]?.rightSingle?.value
        val rightDouble2 = device.buttonConfigurations[2]?.rightDouble?.value
        val rightLong2 = device.buttonConfigurations[2]?.rightLong?.value

        // All 31 values must be present. A single null at any index postpones the whole snapshot
        // rather than sending a partial one. The check also smart-casts the values to non-null for
        // the calls below.
        if (serialNumber == null || drc0 == null || lpf0 == null || kgs0 == null || kickitEnabled0 == null || leftSingle0 == null || rightSingle0 == null ||
            drc1 == null || lpf1 == null || kgs1 == null || kickitEnabled1 == null || leftSingle1 == null || rightSingle1 == null ||
            drc2 == null || lpf2 == null || kgs2 == null || kickitEnabled2 == null || leftSingle2 == null || rightSingle2 == null ||
            leftDouble0 == null || leftLong0 == null || rightDouble0 == null || rightLong0 == null ||
            leftDouble1 == null || leftLong1 == null || rightDouble1 == null || rightLong1 == null ||
            leftDouble2 == null || leftLong2 == null || rightDouble2 == null || rightLong2 == null)
        {
            queueSubmit()
            return
        }

        // Not null-checked. It is compared and uploaded as is.
        val kickitProfile = device.currentProfileID

        // The list order fixes the byte layout used for comparison. serialNumber is included, so
        // switching to another device with identical settings still counts as a change, even
        // though it is not passed to AnalyticsAPI.submit.
        val newDataToSubmit = arrayListOf(
            serialNumber,
            kickitProfile,
            drc0, lpf0, kgs0, kickitEnabled0, leftSingle0, leftDouble0, leftLong0, rightSingle0, rightDouble0, rightLong0,
            drc1, lpf1, kgs1, kickitEnabled1, leftSingle1, leftDouble1, leftLong1, rightSingle1, rightDouble1, rightLong1,
            drc2, lpf2, kgs2, kickitEnabled2, leftSingle2, leftDouble2, leftLong2, rightSingle2, rightDouble2, rightLong2
        )

        val byteStream = ByteArrayOutputStream()
        val objectOutputStream = ObjectOutputStream(byteStream)
        objectOutputStream.writeObject(newDataToSubmit)
        // Closing flushes the object stream's buffer. Without it, toByteArray could miss the
        // trailing bytes.
        objectOutputStream.close()
        val newDataSerialised = byteStream.toByteArray()
        // Copied to a local so the null check below can smart-cast it.
        val previous = previouslySubmittedData

        // Skip the upload when nothing changed since the last successful submit
        if (previous != null && newDataSerialised.contentEquals(previous)) {
            queueSubmit()
            return
        }

        // previouslySubmittedData is updated only on success. A failed upload leaves it unchanged,
        // so the same snapshot is tried again on the next tick.
        AnalyticsAPI.submit(
            kickitProfile,
            drc0, lpf0, kgs0, kickitEnabled0, leftSingle0, leftDouble0, leftLong0, rightSingle0, rightDouble0, rightLong0,
            drc1, lpf1, kgs1, kickitEnabled1, leftSingle1, leftDouble1, leftLong1, rightSingle1, rightDouble1, rightLong1,
            drc2, lpf2, kgs2, kickitEnabled2, leftSingle2, leftDouble2, leftLong2, rightSingle2, rightDouble2, rightLong2,
            success = {
                previouslySubmittedData = newDataSerialised
                queueSubmit()
            },
            failure = {
                queueSubmit()
            }
        )
    }

}
