/*
 * Lets the Netty engine spend up to sixty seconds writing a response before it gives up.
 */
package com.melmeno.android.http.driver

import io.ktor.server.netty.NettyApplicationEngine

object ResponseTimeoutConfig : (NettyApplicationEngine.Configuration) -> Unit {
    override fun invoke(config: NettyApplicationEngine.Configuration) {
        config.responseWriteTimeoutSeconds = 60
    }
}
