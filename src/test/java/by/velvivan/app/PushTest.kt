/*
 * Hands RemoteMessage bundles to GooglePushService, found through the manifest, and checks what it
 * posts. It covers per-sender chat notifications with their stored history, and basic
 * notifications whose title and text fall back from the payload to the data to defaults. It covers
 * big-picture posts that still appear when the image fails, and how NotificationDataParser and
 * PushMessageUtils read data keys. moveToBackground marks the process as cached before posts are
 * expected, since a foreground process gets none. Downloads finish off the main thread, so tests
 * wait through shown or posted.
 */
package by.velvivan.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import app.messaging.ChatMessageStore
import app.messaging.NotificationDataParser
import app.messaging.PushMessageUtils
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Hands the message to the service that the manifest registers for FCM, as Firebase does. */
    private fun receive(data: Map<String, String>, title: String? = null, body: String? = null) {
        val bundle = Bundle()
        data.forEach { (key, value) -> bundle.putString(key, value) }
        if (title != null || body != null) {
            // Marks the bundle as carrying a notification payload, so RemoteMessage exposes the
            // gcm.n title and body as that payload.
            bundle.putString("gcm.n.e", "1")
            bundle.putString("gcm.n.title", title)
            bundle.putString("gcm.n.body", body)
        }
        // Finds the service class the manifest registers for the messaging event. single() fails
        // the test unless exactly one is registered.
        val registered = app.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0
        ).single().serviceInfo.name
        val service = Robolectric.buildService(Class.forName(registered) as Class<GooglePushService>).create().get()
        service.onMessageReceived(RemoteMessage(bundle))
    }

    private fun posted(): Notification {
        awaitMain { notifications(app).allNotifications.isNotEmpty() }
        // Cancelling everything after reading means the next posted() call sees only the next
        // notification.
        return notifications(app).allNotifications.single().also { app.getSystemService(NotificationManager::class.java)!!.cancelAll() }
    }

    @Test
    fun chatMessageInBackgroundPostsChatAndItsTapClearsIt() {
        moveToBackground(app)
        val data = mapOf("sender_id" to "42", "sender_name" to "Ann", "body" to "hello", "avatar_url" to Loopback.url("/avatar.png"))
        receive(data)
        val id = ChatMessageStore.notificationId("42")
        val notification = shown(app, id)
        assertEquals("android.app.Notification\$MessagingStyle", template(notification))
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)!!
        assertEquals("Ann", style.conversationTitle)
        assertEquals(listOf("hello"), style.messages.map { it.text.toString() })
        assertTrue(notification.getLargeIcon() != null)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        val json = JSONObject(tap.getStringExtra("notification_data")!!)
        // notification_data carries every data pair of the message as a JSON string map.
        assertEquals(data, json.keys().asSequence().associateWith { json.getString(it) })

        // Opening MainActivity with the tap intent clears the chat notification and its history.
        val screen = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertNull(notifications(app).getNotification(id))
        assertTrue(ChatMessageStore.loadMessages(app, "42").isEmpty())

        receive(data)
        awaitMain { notifications(app).getNotification(id) != null }
        // A second message re-posts the chat; an intent delivered to the running activity clears
        // it the same way.
        screen.newIntent(tap)
        assertNull(notifications(app).getNotification(id))
        assertTrue(ChatMessageStore.loadMessages(app, "42").isEmpty())
    }

    @Test
    fun basicNotificationTakesTitleAndBodyFromPayloadThenDataThenDefaults() {
        receive(mapOf("title" to "data"))
        // Idling first means a late post would show up, so the empty list does prove nothing was
        // posted.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue("the app is in the foreground", notifications(app).allNotifications.isEmpty())

        moveToBackground(app)
        // Both the payload and the data carry a title and a body, and the payload's win.
        receive(mapOf("title" to "data", "body" to "data body"), title = "payload", body = "payload body")
        var notification = posted()
        assertEquals("payload", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("payload body", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("high_priority_v3", notification.channelId)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        // The data's own title still reaches JavaScript in notification_data.
        assertEquals("data", JSONObject(tap.getStringExtra("notification_data")!!).getString("title"))

        receive(mapOf("title" to "Hi"))
        notification = posted()
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TITLE))
        // With no body anywhere, the text is the empty string.
        assertEquals("", notification.extras.getString(Notification.EXTRA_TEXT))

        receive(mapOf("other" to "x"))
        // With no title anywhere, the default title is used.
        assertEquals("New Notification", posted().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun imageNotificationShowsThePictureAndStillPostsWhenTheDownloadFails() {
        moveToBackground(app)
        receive(mapOf("imageUrl" to Loopback.url("/photo.png")), title = "Photo", body = "look")
        var notification = posted()
        assertEquals("android.app.Notification\$BigPictureStyle", template(notification))
        // Under a big picture, the body becomes the summary text.
        assertEquals("look", notification.extras.getString(Notification.EXTRA_SUMMARY_TEXT))

        // The image_url key is read too; here Loopback answers 404, so the post is plain with no
        // template and no large icon.
        receive(mapOf("image_url" to Loopback.url("/missing.png")), title = "Photo", body = "look")
        notification = posted()
        assertNull(template(notification))
        assertNull(notification.getLargeIcon())
    }

    @Test
    fun chatKeepsTheSevenNewestMessagesAndAPictureSwitchesItToBigPicture() {
        moveToBackground(app)
        // Nine messages leave the seven newest, m3 to m9.
        for (i in 1..9) ChatMessageStore.addMessage(app, "7", "m$i")
        assertEquals((3..9).map { "m$it" }, ChatMessageStore.loadMessages(app, "7").map { it.text })
        // A blank message is not stored, so the history stays at 7.
        assertEquals(7, ChatMessageStore.addMessage(app, "7", "  ").size)

        // message_image_url makes a big picture titled by the payload. Adding "see" drops m3, so
        // the history is m4 to m9 plus "see".
        receive(mapOf("senderId" to "7", "message_image_url" to Loopback.url("/photo.png")), title = "Bob", body = "see")
        val id = ChatMessageStore.notificationId("7")
        val notification = shown(app, id)
        assertEquals("android.app.Notification\$BigPictureStyle", template(notification))
        assertEquals("Bob", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals((4..9).map { "m$it" } + "see", ChatMessageStore.loadMessages(app, "7").map { it.text })

        receive(mapOf("senderId" to "7"), title = "Bob", body = "again")
        // A message without a picture switches back to MessagingStyle. Its seven messages are m5
        // to m9, "see" and "again".
        awaitMain { template(notifications(app).getNotification(id)) == "android.app.Notification\$MessagingStyle" }
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notifications(app).getNotification(id))!!
        assertEquals((5..9).map { "m$it" } + "see" + "again", style.messages.map { it.text.toString() })
    }

    @Test
    fun parserPrefersSnakeCaseSkipsBlanksAndAnImageEqualToTheAvatar() {
        val data = mapOf(
            "sender_id" to " ", "senderId" to " 5 ", "sender_name" to "snake", "senderName" to "camel",
            "avatarUrl" to "a.png", "message_image_url" to "a.png", "image" to "b.png"
        )
        // The blank sender_id falls back to senderId, which is trimmed to "5".
        assertEquals("5", NotificationDataParser.senderId(data))
        assertEquals("snake", NotificationDataParser.senderName(data, "title"))
        assertEquals("title", NotificationDataParser.senderName(mapOf("senderName" to " "), "title"))
        // message_image_url equals the avatar, so it is skipped and "image" gives b.png.
        assertEquals("a.png", NotificationDataParser.avatarUrl(data))
        assertEquals("b.png", NotificationDataParser.messageImageUrl(data))
        // A blank text falls back to the title, trimmed.
        assertEquals("title", NotificationDataParser.messageText(" ", " title "))
        // Although the data has a sender, a blank body and an empty title make the message
        // invalid.
        assertTrue(!NotificationDataParser.isValidMessage(data, " ", ""))
    }

    @Test
    fun notificationIdPrefersAParsableNotificationIdThenId() {
        fun id(vararg pairs: Pair<String, String>) = PushMessageUtils.getNotificationId(RemoteMessage.Builder("to").setData(mapOf(*pairs)).build())
        // A parsable notification_id wins; one that cannot be parsed falls back to id, and with no
        // parsable value the result is null.
        assertEquals(3, id("notification_id" to "3", "id" to "7"))
        assertEquals(7, id("notification_id" to "abc", "id" to "7"))
        assertNull(id("id" to "x"))
        assertNull(id())
    }
}
