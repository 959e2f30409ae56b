/*
 * Gives React Native JavaScript a promise that resolves true only when the result code from
 * GoogleApiAvailability.isGooglePlayServicesAvailable(context) is 0, and false for any other code
 * or any exception, so the promise is never rejected.
 */
package by.velvivan.app

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

class GooglePlayServicesModule(
    reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "GooglePlayServices"
    }

    /**
     * JavaScript finds the module under the same string that is used as the log tag.
     */
    override fun getName(): String = TAG

    /**
     * Проверяет доступность Google Play Services на устройстве.
     * Разрешает promise значением true, если сервисы доступны, иначе false.
     */
    @ReactMethod
    fun isAvailable(promise: Promise) {
        try {
            val context = reactApplicationContext
            val googleApiAvailability = GoogleApiAvailability.getInstance()
            val resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context)

            // Код 0 означает, что сервисы доступны
            val isAvailable = resultCode == ConnectionResult.SUCCESS
            // The promise is resolved before the warning is logged. A non-zero code reaches
            // JavaScript only as false; the actual code appears only in the log.
            promise.resolve(isAvailable)

            if (!isAvailable) {
                Log.w(TAG, "Google Play Services недоступны. Код ошибки: $resultCode")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка при проверке Google Play Services", e)
            // An exception resolves false instead of rejecting, so JavaScript callers cannot tell
            // a failed check from unavailable services.
            promise.resolve(false)
        }
    }
}
