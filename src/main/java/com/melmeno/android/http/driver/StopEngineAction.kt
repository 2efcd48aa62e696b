/*
 * Shuts the Netty engine down, giving it one second of grace for calls in progress and five
 * seconds at most in all.
 */
package com.melmeno.android.http.driver

import io.ktor.server.engine.stop
import io.ktor.server.netty.NettyApplicationEngine
import java.util.concurrent.TimeUnit

class StopEngineAction(
    private val server: NettyApplicationEngine
) : () -> Unit {
    override fun invoke() {
        server.stop(
            gracePeriod = 1L,
            timeout = 5L,
            TimeUnit.SECONDS
        )
    }
}
