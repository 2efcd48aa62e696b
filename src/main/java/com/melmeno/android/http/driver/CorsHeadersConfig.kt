/*
 * Adds headers to every response so that browsers accept cross-origin calls from any origin, with
 * any method and any request header.
 */
package com.melmeno.android.http.driver

import io.ktor.http.HttpHeaders
import io.ktor.server.plugins.defaultheaders.DefaultHeadersConfig

object CorsHeadersConfig : (DefaultHeadersConfig) -> Unit {
    override fun invoke(config: DefaultHeadersConfig) {
        // Each header is given the wildcard value, so no origin, method or header is singled out.
        config.header(
            HttpHeaders.AccessControlAllowOrigin,
            "*"
        )
        config.header(
            HttpHeaders.AccessControlAllowMethods,
            "*"
        )
        config.header(
            HttpHeaders.AccessControlAllowHeaders,
            "*"
        )
    }
}
