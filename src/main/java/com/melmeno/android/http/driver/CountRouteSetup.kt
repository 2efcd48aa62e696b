/*
 * Answers a route with the app name followed by a running request count. The count lives in a
 * shared int reference passed in from outside, and it is read and bumped under the service's
 * mutex.
 */
package com.melmeno.android.http.driver

import io.ktor.http.ContentType
import io.ktor.server.application.call
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

class CountRouteSetup(
    private val service: WebService,
    private val cnt: Ref.IntRef
) : (Route) -> Unit {

    override fun invoke(route: Route) {
        route.handle {
            // Requests are served one at a time; the optional "delay" parameter holds the lock longer
            service.mutex.withLock {
                // A missing "delay" parameter means no wait; a value that is not a number makes
                // toLong throw before anything is sent.
                val delayParam = call.parameters["delay"] ?: "0"
                delay(delayParam.toLong())
                val appName = service.applicationContext.getString(R.string.app_name_melmeno)
                // The post-increment sends the old value and then stores the next one, so the
                // first reply ends in 0, the next in 1, and so on.
                call.respondText(text = "$appName ${cnt.element++}", contentType = ContentType.Text.Plain)
            }
        }
    }
}
