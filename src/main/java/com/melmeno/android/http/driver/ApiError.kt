/*
 * Bundles an error's numeric code, message and stack-trace text into one immutable value.
 */
package com.melmeno.android.http.driver

data class ApiError(
    val errCode: Long,
    val message: String,
    val stackTrace: String
)
