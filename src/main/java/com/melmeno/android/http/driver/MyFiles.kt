/*
 * Stores the printer configuration list as JSON in one fixed file, kept in the app's external
 * files directory or, when that is null, the internal files directory.
 */
package com.melmeno.android.http.driver

import android.content.Context
import com.melmeno.android.http.driver.printer.PrinterConfig
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

class MyFiles(ctx: Context) {
    val printersFileName = "printers.json"

    val dir: File = ctx.getExternalFilesDir(null) ?: ctx.getFilesDir()

    fun savePrinterConfigs(printerConfigs: ArrayList<PrinterConfig>) {
        File(dir, printersFileName).writeText(Gson().toJson(printerConfigs), Charsets.UTF_8)
    }

    fun getPrinterConfigs(): List<PrinterConfig> {
        var ret = ArrayList<PrinterConfig>()
        val file = File(dir, printersFileName)
        var json = ""
        // json keeps its empty value unless the read completes.
        MyHelper.silent { json = file.readText(Charsets.UTF_8) }
        // An empty or unread file yields an empty list instead of being parsed.
        if (json.length > 0) {
            // The anonymous TypeToken keeps the PrinterConfig element type, which a plain class
            // reference would lose.
            ret = Gson().fromJson(json, object : TypeToken<List<PrinterConfig>>() {}.type)
        }
        return ret
    }

    fun deletePrintersFile() {
        File(dir, printersFileName).delete()
    }
}
