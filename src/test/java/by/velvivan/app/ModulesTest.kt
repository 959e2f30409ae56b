/*
 * Checks AppUpdateModule and the Google Play services module, both taken from their packages,
 * against Loopback's files and the application's files directory.
 */
package by.velvivan.app

import app.messaging.AppUpdatePackage
import app.messaging.GooglePlayServicesPackage
import com.facebook.react.bridge.BridgeReactContext
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
    /**
     * Robolectric builds the application class named in the manifest, so the cast gives access to
     * reactNativeHost.
     */
    private val app = RuntimeEnvironment.getApplication() as MainApplication
    private val context = BridgeReactContext(app)
    private val appUpdate = AppUpdatePackage().createNativeModules(context).single() as AppUpdateModule
    private val bundle = File(app.filesDir, "downloaded.jsbundle")

    @Test
    fun downloadedBundleIsWhatTheHostLoadsNext() {
        val calls = mutableListOf<Pair<String, Any?>>()
        // downloadBundle works on the calling thread, so calls is complete as soon as it returns.
        appUpdate.downloadBundle(Loopback.url("/index.jsbundle"), recordingPromise(calls))
        assertEquals(listOf("resolve" to bundle.absolutePath), calls)
        assertArrayEquals(Loopback.bundle, bundle.readBytes())
        assertEquals(bundle.absolutePath, app.reactNativeHost.call("getJSBundleFile"))
    }

    @Test
    fun emptyUrlAndMissingBundleRejectAndWriteNothing() {
        val calls = mutableListOf<Pair<String, Any?>>()
        appUpdate.downloadBundle("", recordingPromise(calls))
        // Loopback answers 404 for this path, so downloadBundle rejects before it creates any
        // file.
        appUpdate.downloadBundle(Loopback.url("/missing.jsbundle"), recordingPromise(calls))
        assertEquals(listOf("reject", "reject"), calls.map { it.first })
        // An empty files directory shows that neither the bundle nor its .part file was left
        // behind.
        assertTrue(app.filesDir.list()!!.isEmpty())
    }

    @Test
    fun playServicesAreReportedMissingOnADeviceWithoutThem() {
        val calls = mutableListOf<Pair<String, Any?>>()
        val module = GooglePlayServicesPackage().createNativeModules(context).single() as GooglePlayServicesModule
        module.isAvailable(recordingPromise(calls))
        // The Robolectric device has no Play services, so isAvailable resolves false.
        assertEquals(listOf("resolve" to false), calls)
    }
}
