/*
 * Turns any uncaught exception in a call into a 500 reply. The reply body is a JSON error object
 * holding the message and the stack trace.
 */
package com.melmeno.android.http.driver

import com.google.gson.Gson
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.statuspages.StatusPagesConfig
import io.ktor.server.response.respondText

object ErrorPagesConfig : (StatusPagesConfig) -> Unit {
    override fun invoke(config: StatusPagesConfig) {
        // Registering Exception catches every subclass that has no more specific handler.
        config.exception<Exception> { call, cause ->
            val message = cause.message ?: "Empty Message"
            // The code is always 1, and a null message becomes a fixed placeholder text.
            val apiError = ApiError(
                1L,
                message,
                cause.stackTraceToString()
            )
            val json = Gson().toJson(apiError)
            call.respondText(
                text = json,
                status = HttpStatusCode.InternalServerError
            )
        }
    }
}
