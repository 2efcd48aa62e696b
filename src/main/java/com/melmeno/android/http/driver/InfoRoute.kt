package com.melmeno.android.http.driver

import com.melmeno.android.http.driver.printer.Printer

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route

import kotlinx.coroutines.sync.withLock

private class InfoRoute(private val service: WebService, private val printer: Printer) : (Route) -> Unit {
    override fun invoke(route: Route) {
        route.handle {
            // Access to the printer is serialized through the service's mutex
            service.mutexPrinter.withLock {
                val result = service.getInfo(
                    ctx = service.applicationContext,
                    printer = printer
                )
                // The reply is sent while the lock is still held, so the next printer request
                // waits until this response has been written.
                context.respondText(result, ContentType.Text.Plain)
            }
        }
    }
}
