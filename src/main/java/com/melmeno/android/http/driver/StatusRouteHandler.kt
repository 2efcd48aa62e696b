/*
 * Answers the status route with plain text from service.getStatus. The work runs on the IO
 * dispatcher under the service's printer mutex, so a status request waits for any other holder of
 * that lock. The response is written while the lock is still held.
 */
package com.melmeno.android.http.driver

import com.melmeno.android.http.driver.printer.Printer
import io.ktor.http.ContentType
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class StatusRouteHandler(
    private val service: WebService,
    private val printer: Printer
) {

    suspend fun handle(context: PipelineContext<Unit, ApplicationCall>) {
        withContext(Dispatchers.IO) {
            service.mutexPrinter.withLock {
                val call = context.call
                val status = service.getStatus(service.applicationContext, printer)

                call.respondText(text = status, contentType = ContentType.Text.Plain)
            }
        }
    }
}
