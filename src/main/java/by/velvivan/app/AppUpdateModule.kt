/*
 * Lets JavaScript download a new JS bundle. downloadBundle saves the file at the url as
 * filesDir/downloaded.jsbundle, which MainApplication's host loads on the next start, and resolves
 * its path. An empty url, an answer other than 200 and any I/O error reject the promise; the
 * download goes to a .part file first, so a failed one leaves the previous bundle as it was.
 */
package by.velvivan.app

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class AppUpdateModule(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "AppUpdate"

    @ReactMethod
    fun downloadBundle(url: String, promise: Promise) {
        if (url.isEmpty()) {
            promise.reject("E_BUNDLE_URL", "The bundle url is empty")
            return
        }
        try {
            val connection = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15000
                readTimeout = 15000
            }
            try {
                val responseCode = connection.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    promise.reject("E_BUNDLE_HTTP", "The bundle download answered $responseCode")
                    return
                }
                val bundle = File(reactApplicationContext.filesDir, "downloaded.jsbundle")
                val partial = File(bundle.path + ".part")
                connection.inputStream.use { input -> partial.outputStream().use { input.copyTo(it) } }
                if (!partial.renameTo(bundle)) throw IOException("Cannot replace $bundle")
                promise.resolve(bundle.absolutePath)
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            promise.reject("E_BUNDLE_IO", e)
        }
    }
}
