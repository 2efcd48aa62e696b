/*
 * Registers the driver's HTTP routes on a Ktor Routing. The root, status, info and print routes
 * are handed to their own handler objects. Payment and void requests are handled inline: on the IO
 * dispatcher and under the service's payment mutex, they read the UTF-8 body, extract values
 * through the service and answer with the service's plain-text result. Because the registrar is a
 * function of Routing, it can be passed wherever a routing setup block is expected.
 */
package com.melmeno.android.http.driver

import com.melmeno.android.http.driver.printer.Printer
import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.Routing
import io.ktor.server.routing.route
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * cnt is a mutable reference handed to the root route, so updates through it are seen by every
 * holder of the same ref.
 */
class RouteRegistrar(
    private val service: WebService,
    private val cnt: Ref.IntRef,
    private val printer: Printer
) : (Routing) -> Unit {
    override fun invoke(routing: Routing) {
        routing.route("/") { CountRouteSetup(service, cnt)(this) }
        routing.route("/status") { handle { StatusRouteHandler(service, printer).handle(this) } }
        routing.route("/info") { InfoRoute(service, printer)(this) }
        routing.route("/print") { PrintRoute(service, printer)(this) }

        // Payment requests share one mutex so only one terminal operation runs at a time.
        routing.route("/pay") {
            handle {
                // The body read and the payment call run on the IO dispatcher, off the request's
                // own dispatcher.
                withContext(Dispatchers.IO) {
                    service.mutexPay.withLock {
                        // With no timeout query parameter the value is 600; ?timeout=120 gives
                        // 120L, and a non-numeric value makes toLong throw.
                        val timeout = (this@handle.context.parameters["timeout"] ?: "600").toLong()
                        val body = service.receiveTextUTF8(this@handle.context)
                        val amount = service.getRequestValFromKey(body, "amount") ?: throw Exception("Missing or wrong amount.")
                        this@handle.context.respondText(
                            service.pay(
                                service.applicationContext,
                                printer.config.lineLen,
                                amount.toDouble(),
                                timeout
                            ),
                            ContentType.Text.Plain
                        )
                    }
                }
            }
        }
        routing.route("/voidPayment") {
            handle {
                withContext(Dispatchers.IO) {
                    // This is the same mutex as /pay, so a void never overlaps a payment.
                    service.mutexPay.withLock {
                        val body = service.receiveTextUTF8(this@handle.context)
                        val amount = service.getRequestValFromKey(body, "amount") ?: throw Exception("Missing or wrong amount.")
                        val am = amount.toDouble()
                        // All three values are checked before voidPayment is called, so the
                        // service never gets partial input. The first missing value names the
                        // error.
                        val refNum = service.getRequestValFromKey(body, "refNumber") ?: throw Exception("Missing ref number.")
                        val authNum = service.getRequestValFromKey(body, "authNumber") ?: throw Exception("Missing auth number.")
                        this@handle.context.respondText(
                            service.voidPayment(
                                service.applicationContext,
                                am,
                                refNum,
                                authNum
                            ),
                            ContentType.Text.Plain
                        )
                    }
                }
            }
        }
    }
}
