/*
 * Helpers that let tests talk to the app's HTTP server and write printer configs. request makes
 * one blocking call. call runs it on another thread while the host pumps, so Android's side keeps
 * running until the answer arrives. listening probes a port, and printersFile together with
 * printer builds the JSON that AppHost copies into place.
 */
package com.melmeno.android.http.driver.host

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class Response(val code: Int, val headers: Map<String, String>, val text: String) {
    /** The KEY=value lines of a driver answer. */
    val values: Map<String, String>
        get() = text.split("\r\n").filter { it.contains('=') }.associate { it.substringBefore('=') to it.substringAfter('=') }
}

/** One HTTP request to the app on 127.0.0.1, made on its own thread while the host pumps. */
fun AppHost.call(port: Int, path: String, body: String? = null, timeoutMs: Long = 60_000): Response {
    var response: Response? = null
    var error: Throwable? = null
    val t = Thread {
        try {
            response = request(port, path, body)
        } catch (e: Throwable) {
            error = e
        }
    }
    t.start()
    // runUntil's result is ignored; the outcome is judged only by error and response.
    runUntil(timeoutMs) { !t.isAlive }
    error?.let { throw it }
    return response ?: throw AssertionError("no answer from :$port$path")
}

fun request(port: Int, path: String, body: String? = null): Response {
    val c = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
    c.connectTimeout = 2000
    // A long read timeout lets slow printer work finish before the answer comes.
    c.readTimeout = 60_000
    if (body != null) {
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "text/plain; charset=UTF-8")
        c.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
    }
    val code = c.responseCode
    // Bodies of 4xx and 5xx answers are read from errorStream, and a null stream gives empty text.
    val stream = if (code >= 400) c.errorStream else c.inputStream
    val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
    // The status line comes under a null key and is dropped; repeated headers are joined with
    // commas.
    val headers = c.headerFields.filterKeys { it != null }.mapValues { it.value.joinToString(",") }
    return Response(code, headers, text)
}

/** True while something accepts connections on the port. */
fun listening(port: Int): Boolean = try {
    java.net.Socket("127.0.0.1", port).close()
    true
} catch (e: Exception) {
    false
}

/** A printers.json of the given configs, as the printer screen saves it. */
fun printersFile(vararg printers: String): File =
    File.createTempFile("printers", ".json").apply {
        deleteOnExit()
        // The configs are joined into one JSON array, for example two printer(...) strings give
        // [{...},{...}].
        writeText(printers.joinToString(",", "[", "]"))
    }

/**
 * Name and address are inserted without escaping, and btDevName repeats the name.
 */
fun printer(name: String, mac: String, port: Int, type: Int, lineLen: Int = 32) =
    """{"name":"$name","btDevName":"$name","btDevMac":"$mac","port":$port,"lineLen":$lineLen,"type":$type,"defaultOperator":1}"""
