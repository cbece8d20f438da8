// Stands in for the web API's calibration sequences and its server-driven modules: a server that commands the headset through the app, by a short script per module.
package com.cyvidor.android.server

import com.cyvidor.android.commands.GAIASubCommandID
import com.cyvidor.android.commands.GAIASubCommandID.*
import com.cyvidor.android.server.StandInServer.HttpError
import com.cyvidor.android.server.StandInServer.User
import java.nio.ByteBuffer
import java.util.Base64
import java.util.Random
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * A calibration of one profile slot. The hearing the tests measure is made up from the name: a
 * colour value and 12 emissions per ear (0 to 100).
 */
class Sequence(val id: Int, val user: User, val profile: Int, val name: String, val consents: Any?, val age: Int?) {
    private val random = Random(name.hashCode().toLong())
    val colour = random.nextDouble()
    val left = List(12) { 20 + random.nextInt(81) }
    val right = List(12) { 20 + random.nextInt(81) }
    var guestEmail: String? = null
    var guestSubscribed = false
}

/**
 * One run of a module. Its script runs on a thread of its own: each step goes to the app as the
 * answer to module/start or module/next, and the app's result for it comes with the next
 * module/next.
 */
class ModuleRun(val id: Int, val user: User, val data: Map<String, Any?>) {
    val steps = LinkedBlockingQueue<Map<String, Any?>>()
    val results = LinkedBlockingQueue<Map<String, Any?>>()
    // "exit", or the message of the error the run ended with
    @Volatile var outcome: String? = null

    fun start(script: ModuleRun.() -> Unit) = thread(isDaemon = true) {
        val last = try {
            script()
            mapOf("step" to "exit")
        } catch (e: Exception) {
            mapOf("step" to "error", "message" to e.message)
        }
        outcome = (last["message"] ?: "exit").toString()
        steps.put(last + ("run" to id))
    }

    /** Sends a step and waits for the app's result; an error or quit from the app ends the script. */
    fun step(vararg step: Pair<String, Any?>): Map<String, Any?> {
        steps.put(mapOf(*step, "run" to id))
        val result = results.poll(1, TimeUnit.MINUTES) ?: throw Exception("The app went away")
        if (result["quit"] == true) throw Exception("The app quit")
        (result["error"] as String?)?.let { throw Exception(it) }
        return result
    }

    /** A headset command sent through the app; returns the reply after the status. */
    fun command(command: GAIASubCommandID, payload: ByteArray = ByteArray(0)) = (step("step" to "command", "name" to command.name,
            "command" to command.rawValue, "payload" to payload)["payload"] as String?)?.let { Base64.getDecoder().decode(it) } ?: ByteArray(0)

    fun progress(value: Double) = step("step" to "progress", "value" to value)

    fun trigger(key: String, data: Any?) = step("step" to "app_trigger", "key" to key, "data" to data)

    // Insertion detection must be on: both sides read at least 0.6 of full
    fun inserted() = (0..1).all { side -> command(GetInsertionData, byteArrayOf(side.toByte())).map { it.toInt() and 0xFF }.average() >= 0.6 * 255 }
}

class ModuleState {
    val sequences = mutableListOf<Sequence>()
    val runs = mutableListOf<ModuleRun>()
    // What fetch_analytics read from each user's headset
    val analytics = mutableMapOf<Long, Map<String, List<Byte>>>()
}

val StandInServer.modules get() = state("modules") { ModuleState() }

fun StandInServer.moduleRoutes() {
    // The calibration a module works on is the user's latest
    fun ModuleRun.sequence() = modules.sequences.lastOrNull { it.user == user } ?: throw Exception("There is no calibration to work on")

    val scripts = mapOf<String, ModuleRun.() -> Unit>(
        "run_insertion_detection" to {
            command(StartInsertionDetection)
            step("step" to "manual_wait", "key" to "poll_insertion")
            command(StopInsertionDetection)
        },
        "run_user_frequency_response" to {
            command(SetPlaybackSource, byteArrayOf(1))
            // The sweep plays to one ear at a time; MatlabStatus 0 when its response is ready, else 2
            val status = (0..1).map { side ->
                command(CalibrateMode, byteArrayOf(side.toByte()))
                progress(0.5 * side + 0.25)
                val ready = command(GetFrequencyResponseStatus, byteArrayOf(0, side.toByte(), 1))[0].toInt() == 1
                progress(0.5 * side + 0.5)
                if (ready) 0 else 2
            }
            command(CalibrateMode, byteArrayOf(2))
            trigger("colour", sequence().colour)
            trigger("status", mapOf("left" to status[0], "right" to status[1]))
        },
        "run_pulsed_oae" to {
            val sequence = sequence()
            command(StartInsertionDetection)
            for (i in 1..4) {
                if (!inserted()) {
                    trigger("off_head", null)
                    break
                }
                trigger("emission", mapOf("left" to sequence.left.map { it * i / 4 }, "right" to sequence.right.map { it * i / 4 },
                        "visualisation_progress" to i / 4.0, "progress" to i / 4.0))
            }
            command(StopInsertionDetection)
        },
        "upload_name_audio" to {
            val sequence = sequence()
            command(SetProfileName, byteArrayOf(sequence.profile.toByte()) + sequence.name.toByteArray().copyOf(16))
            progress(0.5)
            command(PlayNameAudio, byteArrayOf(sequence.profile.toByte()))
            progress(1.0)
        },
        "send_filter_2" to {
            val sequence = sequence()
            command(SetVisualisationData, ByteBuffer.allocate(101).put(sequence.profile.toByte()).putFloat(sequence.colour.toFloat())
                    .apply { (sequence.left + sequence.right).forEach { putFloat(it.toFloat()) } }.array())
            progress(0.5)
            // The app keeps its copy of what it reads back
            command(GetVisualisationData, byteArrayOf(sequence.profile.toByte()))
            progress(1.0)
        },
        "fetch_analytics" to {
            modules.analytics[user.id] = mapOf("kickit_enabled" to command(GetKickitEnabled).toList(),
                    "eu_attenuation" to command(GetEUAttenuation).toList()) + (0..2).flatMap { slot ->
                listOf("kickit_$slot" to command(GetKickitParams, byteArrayOf(slot.toByte())).toList(),
                        "buttons_$slot" to command(GetButtonConfiguration, byteArrayOf(slot.toByte())).toList())
            }
        },
        "upgrade" to {
            val target = bluetooth.latestFirmware?.get("firmware_version") as Int? ?: throw Exception("There is no newer software")
            val language = data["language"] as String? ?: String(command(GetLanguages)).take(2)
            trigger("message", "Uploading the new software")
            for (i in 1..4) progress(i / 4.0)
            step("step" to "upload_complete")
            command(InstallUpgrade, byteArrayOf((target shr 8).toByte(), target.toByte()) + language.toByteArray())
        },
        "change_language" to {
            val language = data["language"] as String
            if (language !in String(command(GetLanguages)).chunked(2).drop(1)) throw Exception("The headphones have no $language voice")
            trigger("message", "Uploading the voice")
            for (i in 1..2) progress(i / 2.0)
            step("step" to "upload_complete")
            command(InstallUpgrade, command(GetDeviceInfo).copyOf(2) + language.toByteArray())
        }
    )

    route("calibration_sequence/start", auth = true) { call ->
        val sequence = Sequence(modules.sequences.size + 1, call.user!!, call.int("profile")!!, call.string("name")!!,
                call.body["consents"], call.int("age"))
        modules.sequences += sequence
        mapOf("csid" to sequence.id)
    }
    route("calibration_sequence/guest_discount", auth = true) { call ->
        val sequence = modules.sequences.find { it.id == call.int("csid") && it.user == call.user } ?: throw HttpError(404, "Unknown calibration")
        val email = call.string("email")?.trim()
        if (email == null || !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw HttpError(422, "Please enter a valid email address")
        val image = Base64.getDecoder().decode(call.string("image") ?: throw HttpError(422, "The profile image is missing"))
        sequence.guestEmail = email
        sequence.guestSubscribed = call.bool("subscribe") == true
        log("discount of ${call.user!!.referralsDiscount} and ${sequence.name}'s profile (${image.size}-byte image) e-mailed to $email")
        null
    }
    route("module/start", auth = true) { call ->
        val name = call.string("name")
        val script = scripts[name] ?: throw HttpError(404, "Unknown module $name")
        @Suppress("UNCHECKED_CAST")
        val run = ModuleRun(modules.runs.size + 1, call.user!!, call.body["data"] as Map<String, Any?>? ?: emptyMap())
        modules.runs += run
        log("module $name: run ${run.id}")
        run.start(script)
        run.steps.take()
    }
    route("module/next", auth = true) { call ->
        val run = modules.runs.find { it.id == call.int("run") && it.user == call.user } ?: throw HttpError(404, "Unknown module run")
        if (run.outcome != null) throw HttpError(410, "The module run has ended")
        run.results.put(call.body)
        run.steps.take()
    }
}
