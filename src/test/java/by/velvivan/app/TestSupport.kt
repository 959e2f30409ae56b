package by.velvivan.app

import android.app.ActivityManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.Promise
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import javax.imageio.ImageIO
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf

/** Calls one of the host's protected getters, the ones React Native itself calls. */
fun ReactNativeHost.call(getter: String): Any? =
    ReactNativeHost::class.java.getDeclaredMethod(getter).apply { isAccessible = true }.invoke(this)

/** An HTTP server on loopback, in place of the image and bundle servers: anything else is 404. */
object Loopback {
    val bundle = "console.log('next start')".toByteArray()
    private val files = mapOf("/avatar.png" to png(64, 64), "/photo.png" to png(300, 200), "/index.jsbundle" to bundle)
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = files[exchange.requestURI.path]
            exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun png(width: Int, height: Int): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()
}

/** Runs the main looper until the condition holds: downloads end on other threads. */
fun awaitMain(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun notifications(app: Application) = shadowOf(app.getSystemService(NotificationManager::class.java))

/** The notification posted under the id, once the main looper has posted it. */
fun shown(app: Application, id: Int): Notification {
    awaitMain { notifications(app).getNotification(id) != null }
    return notifications(app).getNotification(id)
}

fun template(notification: Notification): String? = notification.extras.getString(Notification.EXTRA_TEMPLATE)

fun moveToBackground(app: Application) {
    val process = ActivityManager.RunningAppProcessInfo(app.packageName, 1, arrayOf())
    process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
    shadowOf(app.getSystemService(ActivityManager::class.java)).setProcesses(listOf(process))
}

/** A promise that records each call React Native's JavaScript side would get: resolve or reject. */
fun recordingPromise(calls: MutableList<Pair<String, Any?>>): Promise =
    Proxy.newProxyInstance(Promise::class.java.classLoader, arrayOf(Promise::class.java)) { _, method, args ->
        calls.add(method.name to args?.firstOrNull())
        null
    } as Promise
