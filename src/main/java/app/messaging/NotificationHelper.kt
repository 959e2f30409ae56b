/*
 * Turns push payloads into Android notifications on a high-importance channel that is created on
 * first use. showNotification sorts the data map with NotificationDataParser. Chat messages fetch
 * an avatar and an optional picture through ImageDownloader and end in showMessagingNotification.
 * Other payloads with an image URL end in a BigPictureStyle basic notification, and the rest post
 * a plain one. Chat notifications take their id from ChatMessageStore per sender, while basic ones
 * take a fresh id from the clock. Every notification opens MainActivity through an immutable
 * PendingIntent whose request code is that id.
 */
package app.messaging

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat
import by.velvivan.app.MainActivity

/**
 * Builds and shows notifications (basic or MessagingStyle with chat history).
 */
object NotificationHelper {

    /**
     * Every show path calls this before notify, because on Android 8.0 and later a notification
     * posted to a channel that does not exist is not shown.
     */
    private fun ensureChannel(context: Context, channelId: String) {
        // Channels exist only from API 26, so older versions skip creation entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left as it is, so changing the name, importance, lights or
        // vibration below has no effect on a device where this channel id was already created;
        // only a new channel id picks such changes up.
        if (notificationManager.getNotificationChannel(channelId) != null) return
        val channel = NotificationChannel(
            channelId,
            "Notifications",
            NotificationManager.IMPORTANCE_HIGH
        )
        channel.description = "Push notifications"
        channel.enableLights(true)
        channel.enableVibration(true)
        notificationManager.createNotificationChannel(channel)
    }

    /**
     * Builds the tap action that brings MainActivity forward. The request code is the notification
     * id, so different ids keep separate PendingIntents, while with FLAG_UPDATE_CURRENT a later
     * call with the same id replaces the extras of the earlier one. A null notification string
     * adds no extra.
     */
    private fun buildContentIntent(
        context: Context,
        notificationId: Int,
        notificationData: String?
    ): PendingIntent {
        val contentIntent = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity, which then
            // receives the intent through onNewIntent instead of being recreated.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            notificationData?.let {
                putExtra("notification_data", it)
            }
        }
        // FLAG_IMMUTABLE stops the receiving side from filling in the intent; apps targeting API
        // 31 or later must declare mutability explicitly.
        val intentFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        return PendingIntent.getActivity(context, notificationId, contentIntent, intentFlags)
    }

    /**
     * Shows a notification built from an FCM data map.
     *
     * @param notificationData Optional value attached to the content intent as "notification_data".
     */
    fun showNotification(
        context: Context,
        title: String,
        body: String,
        data: Map<String, String>,
        notificationData: String? = null,
        channelId: String = "high_priority_v3"
    ) {
        // Check if this looks like a chat message notification
        val isChatMessage = NotificationDataParser.isValidMessage(data, body, title)
        // A payload that isValidMessage accepts always takes the MessagingStyle path, even without
        // images; only non-chat payloads are split by whether they carry an image URL.
        if (isChatMessage) {
            // Use MessagingStyle for chat message notifications
            // Extract data from the map and use MessagingStyle
            val senderId = NotificationDataParser.senderId(data)!!
            // Relies on isValidMessage having accepted the map; if senderId still returned null
            // here, the non-null assertion would throw.
            val senderName = NotificationDataParser.senderName(data, title)
            // The value read here from body and title is what the chat notification shows as its
            // message text and stores in the sender's history.
            val messageText = NotificationDataParser.messageText(body, title)
            val avatarUrl = NotificationDataParser.avatarUrl(data)
            // Either URL may be null; loadBitmap then yields a null bitmap for it, so the
            // notification is still posted, only without avatar or picture.
            val messageImageUrl = NotificationDataParser.messageImageUrl(data)

            // Load both avatar and message image together
            ImageDownloader.loadTwoBitmaps(avatarUrl, messageImageUrl) { avatarBitmap, messageImage ->
                // Use MessagingStyle for chat messages
                showImageMessage(context, senderId, senderName, messageText, notificationData, channelId, avatarBitmap, messageImage)
            }
        } else {
            // Check if this is a simple image notification (non-chat)
            val messageImageUrl = NotificationDataParser.messageImageUrl(data)
            // The notification appears only after the download finishes or fails; a failed
            // download gives a null bitmap, which ends in a plain notification without a picture.
            if (messageImageUrl != null) {
                // Simple image notification - download and show with BigPictureStyle
                ImageDownloader.loadBitmap(messageImageUrl) { imageBitmap ->
                    showSimpleImageNotification(context, title, body, notificationData, channelId, imageBitmap)
                }
            } else {
                // Regular notification without images
                showBasicNotification(context, title, body, notificationData, null, channelId)
            }
        }
    }

    /**
     * Runs on the main thread as the loadTwoBitmaps callback. notificationData ends up as the
     * notification_data extra of the tap intent.
     */
    private fun showImageMessage(
        context: Context,
        senderId: String,
        senderName: String,
        messageText: String,
        notificationData: String?,
        channelId: String,
        avatarBitmap: Bitmap?,
        messageImageBitmap: Bitmap?
    ) {
        // Only the avatar is cropped and scaled; the message picture is passed on as downloaded.
        val avatarBitmapCropped = avatarBitmap?.let { AvatarBitmaps.cropAndScale(it) }

        // Avatar goes in notification (avatarBitmapCropped); message image uses BigPictureStyle (messageImageBitmap)
        showMessagingNotification(
            context = context,
            senderId = senderId,
            senderName = senderName,
            messageText = messageText,
            notificationData = notificationData,
            senderPhotoBitmap = avatarBitmapCropped,
            largePictureBitmap = messageImageBitmap,
            channelId = channelId
        )
    }

    /**
     * Show a simple image notification using BigPictureStyle (non-chat images).
     */
    private fun showSimpleImageNotification(
        context: Context,
        title: String,
        body: String,
        notificationData: String?,
        channelId: String,
        imageBitmap: Bitmap?
    ) {
        // A null imageBitmap here yields a notification with neither BigPictureStyle nor a large
        // icon.
        showBasicNotification(context, title, body, notificationData, imageBitmap, channelId)
    }


    /**
     * Appends messageText to the sender's stored history, posts the notification under the id
     * ChatMessageStore gives for senderId and returns that id. Callers may supply their own
     * content and delete intents and a timeout.
     */
    fun showMessagingNotification(
        context: Context,
        senderId: String,
        senderName: String,
        messageText: String,
        notificationData: String? = null,
        senderPhotoBitmap: Bitmap? = null,
        largePictureBitmap: Bitmap? = null,
        channelId: String = "high_priority_v3",
        contentIntent: PendingIntent? = null,
        deleteIntent: PendingIntent? = null,
        timeoutAfterMillis: Long? = null
    ): Int {
        ensureChannel(context, channelId)
        // The returned list, not only messageText, is what the MessagingStyle below displays.
        val messages = ChatMessageStore.addMessage(context, senderId, messageText)
        // Used both as the notify id and as the request code of the default content intent.
        val notificationId = ChatMessageStore.notificationId(senderId)

        // setKey(senderId) identifies the sender as a Person; an icon is set only when an avatar
        // bitmap exists.
        val person = Person.Builder()
            .setName(senderName)
            .setKey(senderId)
            .apply {
                senderPhotoBitmap?.let {
                    setIcon(IconCompat.createWithBitmap(it))
                }
            }
            .build()

        val messagingStyle = NotificationCompat.MessagingStyle(person)
            .setConversationTitle(senderName)

        // Every stored message is attributed to the same sender. A stored timestamp of 0 or less
        // is replaced with the current time, e.g. a message saved with timestamp 0 is shown as
        // sent now.
        for (msg in messages) {
            messagingStyle.addMessage(msg.text, msg.timestamp.takeIf { it > 0 } ?: System.currentTimeMillis(), person)
        }

        // A caller-supplied content intent takes precedence; otherwise the default MainActivity
        // intent is built.
        val pendingIntent = contentIntent ?: buildContentIntent(context, notificationId, notificationData)
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(NotificationIconRes.smallIcon)
            .setContentTitle(senderName)
            .setContentText(messageText)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .apply {
                // If we have a large picture bitmap, use BigPictureStyle
                // Otherwise, use MessagingStyle for chat history
                if (largePictureBitmap != null) {
                    // With a picture, BigPictureStyle replaces MessagingStyle, so the stored
                    // history is not displayed. bigLargeIcon(null) hides the avatar in the
                    // expanded view while the collapsed view keeps it.
                    setStyle(
                        NotificationCompat.BigPictureStyle()
                            .bigPicture(largePictureBitmap)
                            .setBigContentTitle(senderName)
                            .also { style ->
                                if (messageText.isNotEmpty()) style.setSummaryText(messageText)
                            }
                            .bigLargeIcon(null as Bitmap?) // Hide large icon when expanded, show only image
                    )
                } else {
                    setStyle(messagingStyle)
                }
            }
            .apply {
                // Set the large icon (avatar) when one is available
                senderPhotoBitmap?.let { setLargeIcon(it) }
                deleteIntent?.let { setDeleteIntent(it) }
                // Optional timeout for the notification
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && timeoutAfterMillis != null && timeoutAfterMillis > 0) {
                    // Skipped below API 26 and for null, zero or negative values; otherwise the
                    // system cancels the notification after that many milliseconds.
                    setTimeoutAfter(timeoutAfterMillis)
                }
            }
            .build()
        val notificationManager = NotificationManagerCompat.from(context)
        // On Android 13 and later nothing appears unless the POST_NOTIFICATIONS permission is
        // granted.
        notificationManager.notify(notificationId, notification)
        return notificationId
    }

    /**
     * Create and show a high priority notification, optionally with a picture.
     */
    fun showBasicNotification(
        context: Context,
        title: String,
        body: String,
        notificationData: String? = null,
        largeIconBitmap: Bitmap? = null,
        channelId: String = "high_priority_v3"
    ) {
        ensureChannel(context, channelId)
        // Milliseconds truncated to Int give an almost always new id, so basic notifications do
        // not replace each other; the truncated value can be negative.
        val notificationId = System.currentTimeMillis().toInt()
        val contentIntent = buildContentIntent(context, notificationId, notificationData)
        val notification =
            NotificationCompat.Builder(context, channelId)
                .setSmallIcon(NotificationIconRes.smallIcon)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)

        // If we have a bitmap (message image), use BigPictureStyle to show it like a picture
        if (largeIconBitmap != null) {
            // The same bitmap serves as the collapsed large icon and as the expanded big picture.
            notification.setLargeIcon(largeIconBitmap)
            val bigPictureStyle = NotificationCompat.BigPictureStyle()
                .bigPicture(largeIconBitmap)
                .setBigContentTitle(title)
            // An empty body sets no summary text under the picture.
            if (body.isNotEmpty()) {
                bigPictureStyle.setSummaryText(body)
            }
            notification.setStyle(bigPictureStyle)
        }

        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.notify(notificationId, notification.build())
    }
}
