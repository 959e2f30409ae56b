/*
 * Shows heads-up notifications requested from JavaScript on one high-importance channel and
 * reports taps back to JavaScript as a LocalNotificationClick event. showPopup turns the config
 * into a data map and decides whether it is a chat message. It then picks a notification id (per
 * sender for chats, otherwise 1001), re-registers one click receiver and one delete receiver, and
 * builds the notification once the images have loaded. Each popup's broadcasts carry its chat
 * sender, if any, to the receivers and clearChatStateFromIntent, so the right notification is
 * cancelled when it is tapped or swiped away. Auto-dismiss uses the notification timeout on
 * Android O and later and a delayed cancel on the main thread before that.
 */
package by.velvivan.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import app.messaging.AvatarBitmaps
import app.messaging.ChatMessageStore
import app.messaging.ImageDownloader
import app.messaging.NotificationDataParser
import app.messaging.NotificationHandler
import app.messaging.NotificationHelper
import app.messaging.NotificationIconRes
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule

class LocalNotificationModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    private val NOTIFICATION_ID = 1001
    private val TAG = "LOCAL_NOTIFICATION"
    private val CHANNEL_ID = "high_priority_v3"
    /**
     * Both action strings embed the fallback id, e.g. LOCAL_NOTIFICATION_CLICK_ACTION_1001. The
     * receivers filter on exactly these strings.
     */
    private val CLICK_ACTION = "LOCAL_NOTIFICATION_CLICK_ACTION_$NOTIFICATION_ID"
    private val DELETE_ACTION = "LOCAL_NOTIFICATION_DELETE_ACTION_$NOTIFICATION_ID"

    /**
     * Used only for the auto-dismiss on versions before Android O, where setTimeoutAfter is not
     * applied.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Kept so each showPopup call can unregister the previous pair before registering new ones. At
     * most one click receiver and one delete receiver are registered at a time.
     */
    private var notificationClickReceiver: BroadcastReceiver? = null
    private var notificationDeleteReceiver: BroadcastReceiver? = null
    /**
     * The sender of the last chat popup (null for non-chat) and the id it was shown under. The
     * broadcast intents carry the sender, and their request codes come from the id.
     */
    private var lastChatSenderId: String? = null
    private var lastDisplayedNotificationId = NOTIFICATION_ID

    override fun getName(): String = "LocalNotification"

    @ReactMethod
    fun getInitialNotificationData(promise: Promise) {
        // Reads the notification_data extra from the current activity's intent. Resolves null when
        // there is no activity or no such extra, and never rejects.
        val activity = getCurrentActivity()
        if (activity == null) {
            promise.resolve(null)
            return
        }

        val intent = activity.intent
        if (intent != null && intent.hasExtra("notification_data")) {
            val notificationData = intent.getStringExtra("notification_data")
            promise.resolve(notificationData)
        } else {
            promise.resolve(null)
        }
    }

    /**
     * Runs after the property initializers declared above it, so CHANNEL_ID is already set when
     * the channel is created. Moving CHANNEL_ID below this block would pass null.
     */
    init {
        createNotificationChannel()
    }

    @ReactMethod
    fun showPopup(config: ReadableMap) {

        val title = config.getString("title") ?: "Уведомление"
        val body = config.getString("body") ?: ""
        val imageUrl = config.getString("imageUrl")
        val data = buildDataMapFromConfig(config)
        val isChat = NotificationDataParser.isValidMessage(data, body, title)
        // getInt reads the value as an Int before widening it to Long, so the number from
        // JavaScript must fit an Int. An absent key means no auto-dismiss.
        val autoDismissMs: Long? = if (config.hasKey("autoDismissMs")) {
            config.getInt("autoDismissMs").toLong()
        } else {
            null
        }
        // Chats get a per-sender id from ChatMessageStore, so popups from different senders stay
        // separate. Everything else reuses 1001 and replaces the previous popup.
        lastChatSenderId = if (isChat) NotificationDataParser.senderId(data) else null
        lastDisplayedNotificationId =
            if (isChat && lastChatSenderId != null) ChatMessageStore.notificationId(lastChatSenderId!!)
            else NOTIFICATION_ID

        // Unregister old receivers
        notificationClickReceiver?.let {
            // unregisterReceiver throws IllegalArgumentException if the receiver is no longer
            // registered. That case is logged, and the field is still cleared.
            try {
                reactContext.applicationContext.unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "Receiver no registrar", e)
            }
            notificationClickReceiver = null
        }

        notificationDeleteReceiver?.let {
            try {
                reactContext.applicationContext.unregisterReceiver(it)
            } catch (e: IllegalArgumentException) {
                Log.e(TAG, "Receiver no registrar", e)
            }
            notificationDeleteReceiver = null
        }

        // Register new receivers
        notificationClickReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                clearChatStateFromIntent(context, intent)
                if (reactContext.hasActiveReactInstance()) {
                    // emit runs on the JavaScript queue thread rather than the thread that
                    // delivered the broadcast.
                    reactContext.runOnJSQueueThread {
                        reactContext
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                            .emit("LocalNotificationClick", null)
                    }
                }
            }
        }

        // Swiping the notification away only clears chat state; JavaScript is not told.
        notificationDeleteReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                clearChatStateFromIntent(context, intent)
            }
        }

        val clickFilter = IntentFilter(CLICK_ACTION)
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. The intents below set this
        // package explicitly so they still reach these receivers. ContextCompat also registers
        // before Android O, where the platform method with flags does not exist.
        ContextCompat.registerReceiver(
            reactContext.applicationContext,
            notificationClickReceiver,
            clickFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        val deleteFilter = IntentFilter(DELETE_ACTION)
        ContextCompat.registerReceiver(
            reactContext.applicationContext,
            notificationDeleteReceiver,
            deleteFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        val clickIntent = Intent(CLICK_ACTION).apply {
            setPackage(reactContext.packageName)
            lastChatSenderId?.let { putExtra("chat_sender_id", it) }
        }
        // Click uses the notification id as its request code and delete uses id + 1, e.g. 1001 and
        // 1002 for a non-chat popup. FLAG_UPDATE_CURRENT replaces the extras of a matching
        // existing PendingIntent, so chat_sender_id reflects this popup.
        val pendingIntent = PendingIntent.getBroadcast(
            reactContext,
            lastDisplayedNotificationId,
            clickIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val deleteIntent = Intent(DELETE_ACTION).apply {
            setPackage(reactContext.packageName)
            lastChatSenderId?.let { putExtra("chat_sender_id", it) }
        }
        val deletePendingIntent = PendingIntent.getBroadcast(
            reactContext,
            lastDisplayedNotificationId + 1,
            deleteIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Chat popups download the avatar and picture together, with the message's own image
        // taking precedence over the config imageUrl.
        if (isChat) {
            val senderId = NotificationDataParser.senderId(data)!!
            val senderName = NotificationDataParser.senderName(data, title)
            val messageText = NotificationDataParser.messageText(body, title)
            val avatarUrl = NotificationDataParser.avatarUrl(data)
            val chatImageUrl = NotificationDataParser.messageImageUrl(data)
            val imageToLoad = chatImageUrl ?: imageUrl

            // The notification is posted from this callback, after both downloads finish. Either
            // bitmap may be null, and a null avatar is passed on as null rather than rounded.
            ImageDownloader.loadTwoBitmaps(avatarUrl, imageToLoad) { avatar, image ->
                val circularAvatar = avatar?.let { AvatarBitmaps.circularBitmap(it) }
                val chatNotificationId = NotificationHelper.showMessagingNotification(
                    context = reactContext,
                    senderId = senderId,
                    senderName = senderName,
                    messageText = messageText,
                    senderPhotoBitmap = circularAvatar,
                    largePictureBitmap = image,
                    channelId = CHANNEL_ID,
                    contentIntent = pendingIntent,
                    deleteIntent = deletePendingIntent,
                    timeoutAfterMillis = autoDismissMs
                )
                // Does nothing on Android O and later, where dismissal relies on the timeout
                // handed to NotificationHelper.
                scheduleLegacyAutoDismiss(chatNotificationId, autoDismissMs)
            }
        } else {
            ImageDownloader.loadBitmap(imageUrl) { bitmap ->
                val notification = NotificationCompat.Builder(reactContext, CHANNEL_ID)
                    .setSmallIcon(NotificationIconRes.smallIcon)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent)
                    .setDeleteIntent(deletePendingIntent)

                // Without an image the notification is plain text. With one, it gets both the
                // large icon and the expanded picture, and the body becomes the summary only when
                // it is non-empty.
                if (bitmap != null) {
                    notification.setLargeIcon(bitmap)
                    val bigPicture = NotificationCompat.BigPictureStyle()
                        .bigPicture(bitmap)
                        .setBigContentTitle(title)

                    if (body.isNotEmpty()) {
                        bigPicture.setSummaryText(body)
                    }
                    notification.setStyle(bigPicture)
                }

                // A zero or negative autoDismissMs disables dismissal here and in
                // scheduleLegacyAutoDismiss, which covers the versions this check skips.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && autoDismissMs != null && autoDismissMs > 0) {
                    notification.setTimeoutAfter(autoDismissMs)
                }

                val notificationManager =
                    NotificationManagerCompat.from(reactContext)
                // Posting under an id that is already shown replaces that notification, so
                // repeated non-chat popups appear one at a time.
                notificationManager.notify(NOTIFICATION_ID, notification.build())
                scheduleLegacyAutoDismiss(NOTIFICATION_ID, autoDismissMs)
            }
        }
    }

    /**
     * Uses the sender carried in the broadcast, so tapping an older chat popup cancels that
     * sender's notifications. A broadcast without one comes from a non-chat popup, so 1001 is
     * cancelled. lastChatSenderId is reset either way.
     */
    private fun clearChatStateFromIntent(context: Context, intent: Intent) {
        val senderId = intent.getStringExtra("chat_sender_id")
        if (senderId != null) {
            NotificationHandler.cancelForSender(context, senderId)
        } else {
            NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
        }
        lastChatSenderId = null
    }

    /**
     * The id is captured when the timer is scheduled, so a later popup shown under a different id
     * is not cancelled by this timer.
     */
    private fun scheduleLegacyAutoDismiss(notificationId: Int, autoDismissMs: Long?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && autoDismissMs != null && autoDismissMs > 0) {
            handler.postDelayed({
                NotificationManagerCompat.from(reactContext).cancel(notificationId)
            }, autoDismissMs)
        }
    }

    /**
     * Maps camelCase and snake_case aliases from the JavaScript config onto snake_case keys. For
     * example, {senderId: " 42 "} yields sender_id = "42".
     */
    private fun buildDataMapFromConfig(config: ReadableMap): Map<String, String> {
        val map = mutableMapOf<String, String>()
        putIfPresent(map, "sender_id", config, "sender_id", "senderId")
        putIfPresent(map, "sender_name", config, "sender_name", "senderName")
        putIfPresent(map, "avatar_url", config, "avatar_url", "avatarUrl")
        putIfPresent(map, "image_url", config, "imageUrl", "image_url", "image")
        return map
    }

    private fun putIfPresent(
        target: MutableMap<String, String>,
        targetKey: String,
        config: ReadableMap,
        vararg keys: String
    ) {
        // Aliases are tried in order, and the first non-blank trimmed string wins. Empty or
        // whitespace-only values fall through to the next alias, and if none qualifies the key is
        // left out of the map.
        for (key in keys) {
            if (config.hasKey(key)) {
                val value = config.getString(key)?.trim()
                if (!value.isNullOrEmpty()) {
                    target[targetKey] = value
                    return
                }
            }
        }
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O. On earlier versions priority comes from setPriority
        // on each notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Popup Notifications",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "Heads-up notifications over app"
                enableLights(true)
                enableVibration(true)
            }

            val notificationManager =
                reactContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
}
