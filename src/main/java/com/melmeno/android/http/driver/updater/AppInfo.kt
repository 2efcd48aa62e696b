/*
 * Holds one build entry: numeric version code, version name and output file name.
 */
package com.melmeno.android.http.driver.updater

data class AppInfo(
    val versionCode: Int,
    val versionName: String,
    val outputFile: String,
)
