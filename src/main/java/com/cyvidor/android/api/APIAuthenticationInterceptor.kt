/*
 * Runs on every call made by APIManager's client, on OkHttp's threads.
 */
package com.cyvidor.android.api

import com.cyvidor.android.NuraPreferences
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * Sends the stored auth token with the calls that need one (APIManager tags them) and keeps any
 * new token the server returns.
 */
class APIAuthenticationInterceptor : Interceptor {
    // A call that needs a token was made with none stored; it never reaches the server.
    class NoAuthenticationToken : IOException("Not logged in")

    override fun intercept(chain: Interceptor.Chain): Response {
        var request = chain.request()
        /**
         * The tag is APIManager's requiresAuthentication flag; calls tagged false go out
         * unchanged.
         */
        if (request.tag() == true) {
            // Throwing an IOException here ends the call in onFailure, so the caller gets an
            // APIException with this as networkException.
            request = request.newBuilder().header(HEADER, NuraPreferences.authToken ?: throw NoAuthenticationToken()).build()
        }
        val response = chain.proceed(request)
        /**
         * Any response carrying the header replaces the stored token, including error responses.
         */
        response.header(HEADER)?.let { NuraPreferences.authToken = it }
        return response
    }

    companion object {
        const val HEADER = "X-Auth-Token"
    }
}
