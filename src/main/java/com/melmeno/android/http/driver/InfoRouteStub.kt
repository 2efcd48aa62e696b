/*
 * Private route object that registers the same infoRequestHandler as InfoRoute. Because it is
 * private, it can be used only within this file.
 */
package com.melmeno.android.http.driver

import com.melmeno.android.http.driver.printer.Printer

import io.ktor.server.routing.Route

private class InfoRouteStub(private val service: WebService, private val printer: Printer) : (Route) -> Unit {
    override fun invoke(route: Route) {
        route.handle(infoRequestHandler(service = service, printer = printer))
    }
}
