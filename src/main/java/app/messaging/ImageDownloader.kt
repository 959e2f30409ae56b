/*
 * Fetches images over HTTP for notifications. loadBitmap and loadTwoBitmaps queue work on one
 * shared single-thread executor, so downloads run one at a time in submission order. Results come
 * back through a main-looper Handler. downloadBitmap is the blocking worker and never throws,
 * turning every failure into null.
 */
package app.messaging

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

/**
 * Downloads images from URLs for FCM notifications (avatars, message images, etc.).
 * Load methods deliver the callback on the main thread.
 */
object ImageDownloader {
    private const val TAG = "ImageDownloader"
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Download one image from a URL on a background thread and deliver the result on the main thread.
     */
    fun loadBitmap(url: String?, callback: (Bitmap?) -> Unit) {
        // A null or empty URL calls back at once on the caller's thread, without using the
        // executor.
        if (url.isNullOrEmpty()) {
            callback(null)
            return
        }
        executor.execute {
            val bitmap = downloadBitmap(url)
            Handler(Looper.getMainLooper()).post { callback(bitmap) }
        }
    }

    /**
     * Download two images on a background thread and deliver both results on the main thread once both are ready.
     */
    fun loadTwoBitmaps(url1: String?, url2: String?, callback: (Bitmap?, Bitmap?) -> Unit) {
        var first: Bitmap? = null
        var second: Bitmap? = null
        // Counts pending results, and whichever callback brings it to 0 posts the combined result.
        // E.g. url1 null and url2 valid: the first callback runs immediately (countdown 1), the
        // second after the download (countdown 0) and posts callback(null, bitmap). The two may
        // run on different threads, so the count is atomic.
        val countdown = AtomicInteger(2)

        loadBitmap(url1) { bitmap ->
            first = bitmap
            if (countdown.decrementAndGet() == 0) Handler(Looper.getMainLooper()).post { callback(first, second) }
        }
        loadBitmap(url2) { bitmap ->
            second = bitmap
            if (countdown.decrementAndGet() == 0) Handler(Looper.getMainLooper()).post { callback(first, second) }
        }
    }

    /**
     * Performs a blocking HTTP GET for the URL and decodes the response into a Bitmap.
     */
    fun downloadBitmap(url: String?): Bitmap? {
        if (url.isNullOrEmpty()) return null

        return try {
            Log.d(TAG, "Attempting to download image from: $url")
            // A malformed URL, an unreachable host, a timeout or any other failure from here on
            // lands in the catch and yields null.
            val urlConnection = URL(url).openConnection() as HttpURLConnection
            urlConnection.run {
                requestMethod = "GET"
                doInput = true
                // Each limit applies on its own, so a slow download can take longer than 15
                // seconds in total.
                connectTimeout = 15000 // 15 seconds
                readTimeout = 15000
                
                // Browser-like request headers
                setRequestProperty(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36"
                )
                setRequestProperty("Accept", "image/webp,image/apng,image/*,*/*;q=0.8")
                setRequestProperty("Accept-Language", "en-US,en;q=0.9")
                setRequestProperty("Cache-Control", "no-cache")
                
                instanceFollowRedirects = true // Follow redirects
            }
            
            val responseCode = urlConnection.responseCode
            Log.d(TAG, "Response code: $responseCode")
            // Only a final status of 200 is decoded; any other status gives null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                val inputStream: InputStream = urlConnection.inputStream
                
                // decodeStream returns null for data it cannot decode, and that null is returned
                // as is.
                val bitmap = BitmapFactory.decodeStream(inputStream)
                if (bitmap != null) {
                    Log.d(TAG, "Image downloaded successfully. Size: ${bitmap.width}x${bitmap.height}")
                } else {
                    Log.e(TAG, "Failed to decode bitmap from stream")
                }
                inputStream.close()
                urlConnection.disconnect()
                bitmap
            } else {
                Log.e(TAG, "Failed to download image. Response code: $responseCode, Message: ${urlConnection.responseMessage}")
                urlConnection.disconnect()
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error downloading image: ${e.message}", e)
            null
        }
    }
}
