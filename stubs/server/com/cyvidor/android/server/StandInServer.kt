// Stands in for the company's web API: an HTTP server on localhost (JSON over POST) keeping its state in memory.
package com.cyvidor.android.server

import com.cyvidor.android.api.APIAuthenticationInterceptor
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Each area's endpoints live in a file of their own as a `fun StandInServer.xRoutes()` that calls
 * [route]; list it in [areas]. Start with `StandInServer().apply { ... }.start()` and point
 * APIManager.baseURL at [url]. Requests are handled one at a time.
 */
class StandInServer {
    private val areas: List<StandInServer.() -> Unit> = listOf({ accountRoutes() }, { bluetoothRoutes() }, { moduleRoutes() }, { referralRoutes() }, { analyticsRoutes() })

    // Set before start: the messages the app session and the logins hand out (none by default)
    var bootBlockingMessage: String? = null
    var bootNonBlockingMessage: String? = null
    var loginBlockingMessage: String? = null
    var loginNonBlockingMessage: String? = null
    var showReferAFriendInMenu = true
    var showReferAFriendAfterCalibration = true

    class User(val id: Long, val provider: String, val uid: String, val email: String) {
        var firstName: String? = null
        var lastName: String? = null
        var countryCode: String? = null
        var dob: Long? = null
        var gender: String? = null
        var hasConnectedCyvidor = false
        var inEU = false
        var providedConsents = false
        var consents = mapOf<Int, String>()
        var minimumAge = 13
        var marketingConsent = false
        var referralsDiscount = 15 // percent off that the user's link gives friends
        var referralsPending = 0
        var referralsConfirmed = 0
        var referralsShares = 0
        var referralsUrl: String? = null

        val profileComplete get() = !firstName.isNullOrBlank() && !lastName.isNullOrBlank()

        // The shape APIUser decodes
        fun json() = mapOf("id" to id, "provider" to provider, "uid" to uid, "email" to email,
                "first_name" to firstName, "last_name" to lastName, "country_code" to countryCode, "dob" to dob,
                "gender" to gender, "has_connected_cyvidor" to hasConnectedCyvidor, "profile_complete" to profileComplete,
                "in_eu" to inEU, "provided_consents" to providedConsents, "minimum_age" to minimumAge,
                "pre_tick_marketing" to !inEU, "marketing_consent_provided" to marketingConsent,
                "referrals_discount" to referralsDiscount, "referrals_pending" to referralsPending,
                "referrals_confirmed" to referralsConfirmed, "referrals_shares" to referralsShares,
                "referrals_url" to referralsUrl)
    }

    // An answer other than 200: its messages go out as {"errors": [...]}
    class HttpError(val code: Int, vararg val errors: String) : Exception(errors.joinToString())

    class Call(val body: Map<String, Any?>, val token: String?, val user: User?) {
        // A token to hand the app (it keeps it as its login)
        var newToken: String? = null

        fun string(key: String) = body[key] as String?
        fun int(key: String) = (body[key] as Number?)?.toInt()
        fun long(key: String) = (body[key] as Number?)?.toLong()
        fun bool(key: String) = body[key] as Boolean?
    }

    private class Route(val auth: Boolean, val handler: (Call) -> Any?)

    private val routes = mutableMapOf<String, Route>()
    val users = mutableListOf<User>()
    val tokens = mutableMapOf<String, User>()
    private val areaState = mutableMapOf<String, Any>()
    private val mapper = jacksonObjectMapper()
    private lateinit var http: HttpServer

    val url get() = "http://localhost:${http.address.port}/"

    /** Adds an endpoint; with auth, a missing or unknown token is answered 401 before handler runs. Its result (null = {}) goes out as JSON. */
    fun route(path: String, auth: Boolean, handler: (Call) -> Any?) {
        routes[path] = Route(auth, handler)
    }

    /** State an area keeps on this server, made on first use. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> state(key: String, init: () -> T) = areaState.getOrPut(key, init) as T

    fun newToken(user: User) = UUID.randomUUID().toString().also { tokens[it] = user }

    fun log(message: String) = println("[server] $message")

    fun start(): StandInServer {
        areas.forEach { it() }
        http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        http.executor = Executors.newSingleThreadExecutor { Thread(it, "stand-in server").apply { isDaemon = true } }
        http.createContext("/") { handle(it) }
        http.start()
        log("listening at $url")
        return this
    }

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val token = exchange.requestHeaders.getFirst(APIAuthenticationInterceptor.HEADER)
        val (code, answer) = try {
            val route = routes[path] ?: throw HttpError(404, "Unknown path $path")
            val user = token?.let { tokens[it] }
            if (route.auth && user == null) throw HttpError(401, "Please log in again")
            val body = exchange.requestBody.readBytes().takeIf { it.isNotEmpty() }?.let { mapper.readValue<Map<String, Any?>>(it) }
            val call = Call(body ?: emptyMap(), token, user)
            val result = route.handler(call) ?: emptyMap<String, Any?>()
            call.newToken?.let { exchange.responseHeaders.add(APIAuthenticationInterceptor.HEADER, it) }
            200 to result
        } catch (e: HttpError) {
            e.code to mapOf("errors" to e.errors.toList())
        } catch (e: Exception) {
            e.printStackTrace()
            500 to mapOf("errors" to listOf(e.toString()))
        }
        log("$path -> $code")
        val bytes = mapper.writeValueAsBytes(answer)
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
