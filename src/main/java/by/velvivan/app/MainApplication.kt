/*
 * Sets up React Native for the app. The host takes the autolinked package list, adds three local
 * packages, and loads JavaScript from a downloaded bundle in internal storage when one exists. It
 * runs with the new architecture and Hermes and with developer support off. The ReactHost getter
 * is built from that same host, and onCreate passes the application to loadReactNative after the
 * platform setup.
 */
package by.velvivan.app

import android.app.Application
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import app.messaging.AppUpdatePackage
import app.messaging.GooglePlayServicesPackage
import app.messaging.LocalNotificationPackage
import java.io.File

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        // Local packages are appended after the autolinked ones, so they go into the same list
        // that getPackages returns.
        override fun getPackages(): List<ReactPackage> =
          PackageList(this).packages.apply {
            // Локальные уведомления
            add(LocalNotificationPackage())
            // Google Play Services
            add(GooglePlayServicesPackage())
            // App Update
            add(AppUpdatePackage())
          }

        override fun getJSBundleFile(): String? {
          // A file named downloaded.jsbundle in filesDir takes priority over the default bundle.
          // If it is deleted, the next load falls back to super.getJSBundleFile().
          val downloaded = File(this@MainApplication.filesDir, "downloaded.jsbundle")
          return if (downloaded.exists()) downloaded.absolutePath else super.getJSBundleFile()
        }

        override fun getJSMainModuleName(): String = "index"

        // Developer support is off unconditionally, so a development server is not used even in
        // debug builds.
        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true

      }

  /**
   * A getter, so every access calls getDefaultReactHost with this application context and the
   * reactNativeHost above.
   */
  override val reactHost: ReactHost
    get() = getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    loadReactNative(this)
  }
}
