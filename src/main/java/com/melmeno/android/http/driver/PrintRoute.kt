/*
 * Handles print requests. It reads the job name, timeout and nomenclature flag from the call
 * parameters and the body as UTF-8 text, passes them to service.print, and replies with its text
 * result. The work runs on Dispatchers.IO while holding service.mutexPrinter, so requests sharing
 * that mutex run one at a time.
 */
package com.melmeno.android.http.driver

import com.melmeno.android.http.driver.printer.Printer

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class PrintRoute(private val service: WebService, private val printer: Printer) : (Route) -> Unit {
    override fun invoke(route: Route) {
        route.handle {
            withContext(Dispatchers.IO) {
                // Access to the printer is serialized through the service's mutex
                service.mutexPrinter.withLock {
                    val jobName = context.parameters["name"] ?: ""
                    // A missing timeout defaults to 60. A non-numeric value such as "abc" makes
                    // toLong throw NumberFormatException.
                    val timeout = (context.parameters["timeout"] ?: "60").toLong()
                    // toBoolean ignores case, so "TRUE" gives true. Any other text, such as "yes",
                    // gives false.
                    val ecrNomenclature = (context.parameters["ecrnomenclature"] ?: "false").toBoolean()
                    val result = service.print(
                        ctx = service.applicationContext,
                        printer = printer,
                        reqBody = service.receiveTextUTF8(context),
                        docName = jobName,
                        timeout = timeout,
                        useEcrPluNomenclature = ecrNomenclature
                    )
                    context.respondText(result, ContentType.Text.Plain)
                }
            }
        }
    }
}
