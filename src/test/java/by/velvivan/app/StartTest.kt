/*
 * Boots MainApplication as Robolectric builds it from the manifest and checks its React host. The
 * host's packages must include the app's three packages in order with their module names. The JS
 * bundle file must switch to downloaded.jsbundle once that file exists, and MainActivity must
 * reach RESUMED.
 */
package by.velvivan.app

import androidx.lifecycle.Lifecycle
import app.messaging.AppUpdatePackage
import app.messaging.GooglePlayServicesPackage
import app.messaging.LocalNotificationPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.NativeModule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appBootsFromTheManifestAndOpensMainActivity() {
        val app = RuntimeEnvironment.getApplication() as MainApplication
        val host = app.reactNativeHost
        @Suppress("UNCHECKED_CAST")
        val packages = host.call("getPackages") as List<com.facebook.react.ReactPackage>
        val context = BridgeReactContext(app)
        // filter keeps the host's order, so the names below also check the order of the packages.
        val local = packages.filter {
            it is LocalNotificationPackage || it is GooglePlayServicesPackage || it is AppUpdatePackage
        }
        val names = local.flatMap { it.createNativeModules(context) as List<NativeModule> }.map { it.name }
        assertEquals(listOf("LocalNotification", "GooglePlayServices", "AppUpdate"), names)

        val downloaded = File(app.filesDir, "downloaded.jsbundle")
        // Before the file exists, the host answers with some other bundle source.
        assertNotEquals(downloaded.absolutePath, host.call("getJSBundleFile"))
        downloaded.writeText("bundle")
        assertEquals(downloaded.absolutePath, host.call("getJSBundleFile"))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
    }
}
