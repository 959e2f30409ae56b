/*
 * Reads fields from a push payload and checks whether this app's own process is in the foreground;
 * the helpers keep no state.
 */
package app.messaging

import android.app.ActivityManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage

/**
 * Shared helpers for push message handling: foreground check, notification id and device token.
 */
object PushMessageUtils {

    /**
     * notification_id wins when it parses as Int; otherwise id is tried. E.g. notification_id
     * "abc" with id "7" returns 7, and an unparseable id gives null.
     */
    fun getNotificationId(message: RemoteMessage): Int? {
        message.data["notification_id"]?.let { id ->
            id.toIntOrNull()?.let { return it }
        }
        message.data["id"]?.let { id -> return id.toIntOrNull() }
        return null
    }

    fun getDeviceToken(message: RemoteMessage): String? {
        return message.data["device_token"]
    }

    fun isAppInForeground(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as background.
        val runningAppProcesses = activityManager.runningAppProcesses ?: return false
        return runningAppProcesses.any { processInfo ->
            processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                processInfo.processName == context.packageName
        }
    }
}
