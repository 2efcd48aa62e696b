/*
 * Fetches app metadata from a remote update folder, downloads a named package file from it, and
 * hands that file to the system installer. The async methods launch work on MyHelper's coroutine
 * scope, run the suspend fetch or download, and report the result or the exception to an optional
 * listener on the main thread. Both network paths build URLs from the shared appDirUrl, so
 * changing it moves metadata and downloads together. installApp expects the file to be written
 * already, for example by asyncDownloadRemoteApp.
 */
package com.melmeno.android.http.driver.updater

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import com.melmeno.android.http.driver.MyHelper
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import io.ktor.serialization.gson.gson
import io.ktor.util.InternalAPI
import io.ktor.util.cio.writeChannel
import io.ktor.utils.io.copyAndClose
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppUpdater {
    companion object {
        // The update server's folder; a setting of the start points it at a local server.
        var appDirUrl = "https://apps.vendor.example/downloads/android/http-driver/"
    }

    /**
     * Any exception, including a failure to parse the JSON, is printed and passed to OnError. A
     * null listener silently drops the outcome.
     */
    fun asyncGetRemoteAppInfo(ctx: Context, listener: OnRemoteAppInfo?) {
        MyHelper.myCoroutineScope(ctx).launch {
            try {
                val response = getRemoteAppMetadata()
                withContext(Dispatchers.Main) {
                    listener?.OnReceived(response)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    listener?.OnError(e)
                }
            }
        }
    }

    /**
     * remoteFileName is appended to appDirUrl unchanged, so "app.apk" becomes the folder URL
     * followed by "app.apk".
     */
    fun asyncDownloadRemoteApp(ctx: Context, remoteFileName: String, outFile: File, listener: OnRemoteAppDownload?) {
        MyHelper.myCoroutineScope(ctx).launch {
            try {
                downloadFile("${appDirUrl}${remoteFileName}", outFile)
                withContext(Dispatchers.Main) {
                    listener?.OnDownloaded(outFile)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    listener?.OnError(e)
                }
            }
        }
    }

    /**
     * Each call builds a new client, which its caller closes in a finally block. The 20000 ms
     * limit covers the whole request, not only the connection.
     */
    private fun getHttpClient(): HttpClient {
        return HttpClient(CIO) {
            install(HttpTimeout) {
                requestTimeoutMillis = 20000
            }
            install(ContentNegotiation) {
                gson {
                    setDateFormat("dd.MM.yyyy")
                    setPrettyPrinting()
                }
            }
        }
    }

    /**
     * Gson maps the response body onto AppMetadata, and date fields must use the dd.MM.yyyy form.
     */
    suspend fun getRemoteAppMetadata(): AppMetadata {
        val httpClient = getHttpClient()

        try {
            val response: HttpResponse = httpClient.get("${appDirUrl}output-metadata.json")

            return response.body()

        } finally {
            MyHelper.silent { httpClient.close() }
        }

    }

    @OptIn(InternalAPI::class)
    suspend fun downloadFile(url: String, file: File) {
        val httpClient = getHttpClient()

        try {
            httpClient.get(url)
                    .apply {
                        // The output file is opened only for a 2xx status. Any other status
                        // throws, carrying the numeric code.
                        if (status.isSuccess()) {
                            content.copyAndClose(file.writeChannel())
                        } else
                            throw Exception("Мрежови проблем. Файлът не може да бъде изтеглен. Response Status Code: ${status.value}")
                    }
        } finally {
            MyHelper.silent { httpClient.close() }
        }

    }

    /**
     * getUriForFile uses the authority packageName + ".provider" and throws if the file lies
     * outside the paths that provider exposes. FLAG_ACTIVITY_NEW_TASK lets ctx be a non-Activity
     * context.
     */
    fun installApp(ctx: Context, file: File) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        intent.setDataAndType(
                FileProvider.getUriForFile(ctx, ctx.applicationContext.packageName + ".provider", file),
                "application/vnd.android.package-archive")

        ctx.startActivity(intent)
    }

    /**
     * Callbacks are always invoked on the main thread.
     */
    interface OnRemoteAppInfo {
        fun OnReceived(appMetadata: AppMetadata)
        fun OnError(e: Exception)
    }

    interface OnRemoteAppDownload {
        fun OnDownloaded(file: File)
        fun OnError(e: Exception)
    }

}
