/*
 * Describes a failed web call in words fit for display.
 */
package com.cyvidor.android.api

import okhttp3.Response

/**
 * A failed API call: the server could not be reached or read ([networkException]), or it answered
 * with an error ([response], with the messages of its error body in [errorResponse]). The message
 * is meant for the user.
 */
class APIException(
        val networkException: Throwable? = null,
        val response: Response? = null,
        val errorResponse: ErrorResponse? = null
) : Exception(errorResponse?.errors?.joinToString(". ")
        ?: networkException?.let { it.message ?: it.toString() }
        ?: "The server answered ${response?.code()} ${response?.message()}", networkException) {

    // The shape of the server's error body. For example, errors ["Email taken", "Too short"] give
    // the message "Email taken. Too short". Without a body the network message is used, then the
    // status, e.g. "The server answered 500 Internal Server Error".
    data class ErrorResponse(val errors: List<String>?)

    override fun toString() = message!!
}
