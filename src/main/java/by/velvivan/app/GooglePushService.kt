/*
 * Receives Firebase Cloud Messaging messages and posts a system notification through
 * NotificationHelper, but only when the app is not in the foreground. Title and body come from the
 * notification payload when it is present, otherwise from the data map. The whole data map is
 * handed over twice, once as a string map and once as a JSON string. While the app is in the
 * foreground no notification is posted here.
 */
package by.velvivan.app

import android.util.Log
import app.messaging.NotificationHelper
import app.messaging.PushMessageUtils
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject

class GooglePushService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "GooglePushService"
    }

    /**
     * Handles an incoming FCM message.
     */
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d(TAG, ">>> onMessageReceived: data=${remoteMessage.data}")

        PushMessageUtils.getNotificationId(remoteMessage)
        PushMessageUtils.getDeviceToken(remoteMessage)

        val appInForeground = PushMessageUtils.isAppInForeground(this)
        
        // We only show a system notification if the app is not in the foreground.
        if (!appInForeground) {
            // Fallback order is notification payload, then data "title", then fixed text. For
            // example, a data-only message {title: "Hi"} gets title "Hi" and body "".
            val title: String = remoteMessage.notification?.title ?: remoteMessage.data["title"] ?: "New Notification"
            val body: String = remoteMessage.notification?.body ?: remoteMessage.data["body"] ?: ""
            
            // The same data goes out both serialized as JSON and as a map whose null values become
            // empty strings.
            val dataJson = JSONObject(remoteMessage.data).toString()
            val data = remoteMessage.data.mapValues { it.value ?: "" }
            
            NotificationHelper.showNotification(
                context = this,
                title = title,
                body = body,
                data = data,
                notificationData = dataJson
            )
        }
    }
}
