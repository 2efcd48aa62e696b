/*
 * Persists two settings, a start-service flag and a license string, in the private preferences
 * file named by prefName; each call reopens that file, so the object holds no state.
 */
package com.melmeno.android.http.driver

import android.content.Context

object AppSettings {
    val prefName = "AppSettings"

    fun saveShouldStartService(context: Context, value: Boolean) {
        val sPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        val ed = sPref.edit()
        ed.putBoolean("startService", value)
        // commit writes synchronously, so the value is stored before the save returns.
        ed.commit()
    }

    fun shouldStartService(context: Context): Boolean {
        val sPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        // Defaults to false until a flag is saved.
        return sPref.getBoolean("startService", false)
    }

    fun saveAppLicense(context: Context, value: String) {
        val sPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        val ed = sPref.edit()
        ed.putString("AppLicense", value)
        ed.commit()
    }

    fun getAppLicense(context: Context): String? {
        val sPref = context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
        // Yields an empty string when no license was saved.
        return sPref.getString("AppLicense", "")
    }
}
