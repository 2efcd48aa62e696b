/*
 * Registers a handler on a route that answers with the printer information text from
 * service.getInfo, sent as plain text. InfoRoute is a function of Route, so it can be passed
 * wherever a route-building lambda is expected.
 */
package com.melmeno.android.http.driver

import com.melmeno.android.http.driver.printer.Printer

import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.util.pipeline.PipelineInterceptor

import kotlinx.coroutines.sync.withLock

internal class InfoRoute(private val service: WebService, private val printer: Printer) : (Route) -> Unit {
    override fun invoke(route: Route) {
        route.handle(infoRequestHandler(service, printer))
    }
}

/**
 * Builds the interceptor shared by both info route classes. It captures the service and printer,
 * and it takes service.mutexPrinter before querying.
 */
internal fun infoRequestHandler(service: WebService, printer: Printer): PipelineInterceptor<Unit, ApplicationCall> = {
    // Access to the printer is serialized through the service's mutex
    service.mutexPrinter.withLock {
        val result = service.getInfo(
            ctx = service.applicationContext,
            printer = printer
        )
        // The reply is written while the lock is still held, so other requests that use this mutex
        // wait until the response is sent.
        context.respondText(result, ContentType.Text.Plain)
    }
}
