/*
 * Wraps an application id and its list of build entries; both fields may be null.
 */
package com.melmeno.android.http.driver.updater

data class AppMetadata(
    val applicationId: String?,
    val elements: List<AppInfo>?,
)
