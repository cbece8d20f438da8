/*
 * Sends every web call as a JSON POST through one OkHttp client and brings each outcome back to
 * the main thread. The session IDs kept here are filled and read by the endpoint objects.
 */
package com.cyvidor.android.api

import android.os.Handler
import android.os.Looper
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

object APIManager {
    // The web API's address, a setting: here it points at the local stand-in server
    var baseURL = "http://localhost:8080/"

    /**
     * Set by endpoints from server replies. bluetoothSessionID comes from
     * BluetoothSessionAPI.start and is sent with each calibration start.
     */
    var appSessionID: Int? = null
    var userSessionID: Int? = null
    var bluetoothSessionID: Int? = null

    /**
     * Shared with the preferences. Unknown JSON fields are skipped, so extra fields from the
     * server don't fail decoding.
     */
    val mapper: ObjectMapper = jacksonObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    private val client = OkHttpClient.Builder().addInterceptor(APIAuthenticationInterceptor()).build()
    private val mainThread = Handler(Looper.getMainLooper())

    /**
     * POSTs the arguments as a JSON object to the path and decodes the answer into responseClass (Unit
     * ignores the body). Exactly one callback runs, on the main thread.
     */
    fun <T> request(requestPath: String, requiresAuthentication: Boolean, responseClass: Class<T>, arguments: Map<String, Any?>?,
                    success: (T) -> Unit, failure: (APIException) -> Unit) {
        // The tag carries requiresAuthentication to the interceptor; null arguments are sent as
        // {}.
        val request = Request.Builder()
                .url(baseURL + requestPath)
                .post(RequestBody.create(MediaType.parse("application/json"), mapper.writeValueAsString(arguments ?: emptyMap<String, Any?>())))
                .tag(requiresAuthentication)
                .build()
        // OkHttp runs these callbacks on its own threads, so every result is posted to mainThread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                mainThread.post { failure(APIException(networkException = e)) }
            }

            override fun onResponse(call: Call, response: Response) {
                val body = try {
                    response.body()!!.string()
                } catch (e: IOException) {
                    // A body that can't be read counts as a network failure.
                    return onFailure(call, e)
                }
                if (!response.isSuccessful) {
                    // Jackson's parse errors are IOExceptions. An unreadable error body leaves
                    // errorResponse null, so the message falls back to the status.
                    val errors = try { mapper.readValue(body, APIException.ErrorResponse::class.java) } catch (e: IOException) { null }
                    mainThread.post { failure(APIException(response = response, errorResponse = errors)) }
                    return
                }
                @Suppress("UNCHECKED_CAST")
                val result = try {
                    // Unit skips decoding, so an empty body is accepted.
                    if (responseClass == Unit::class.java) Unit as T else mapper.readValue(body, responseClass)
                } catch (e: IOException) {
                    // A decode failure keeps both the exception, which supplies the message, and
                    // the response.
                    mainThread.post { failure(APIException(networkException = e, response = response)) }
                    return
                }
                mainThread.post { success(result) }
            }
        })
    }
}
