/*
 * Runs LocalNotificationModule under Robolectric and checks what its showPopup and
 * getInitialNotificationData do. It checks the id, channel, style, title and timeout of each
 * posted notification, and what a tap or a swipe does to the notification, to ChatMessageStore's
 * history and to the events JavaScript gets. Every test takes the module from
 * LocalNotificationPackage. Images come from Loopback, so a post with a picture reaches the main
 * looper only after a download, which awaitMain and shown wait for. Events are checked only
 * through LiveContext.
 */
package by.velvivan.app

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import androidx.core.app.NotificationCompat
import app.messaging.AvatarBitmaps
import app.messaging.ChatMessageStore
import app.messaging.LocalNotificationPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactApplicationContext
import java.lang.reflect.Proxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class LocalNotificationTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Plays the JavaScript side: its React instance reads live, and it records each event it gets. */
    private class LiveContext(app: Application) : BridgeReactContext(app) {
        // Holds the first argument of every call made on any JavaScript module, which for an
        // emitted event is its name.
        val emitted = mutableListOf<String>()
        // Reports a running React instance, so the module goes on to send its events to
        // JavaScript.
        override fun hasActiveReactInstance() = true
        // Runs the task at once on the calling thread, so an event is recorded before the test's
        // next assertion.
        override fun runOnJSQueueThread(runnable: Runnable): Boolean = true.also { runnable.run() }
        @Suppress("UNCHECKED_CAST")
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
            Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, _, args ->
                emitted.add(args[0] as String)
                null
            } as T
    }

    /**
     * single() fails the test unless the package makes exactly one module.
     */
    private fun module(context: ReactApplicationContext) =
        LocalNotificationPackage().createNativeModules(context).single() as LocalNotificationModule

    @Test
    fun chatPopupIsPostedAndItsTapClearsItAndTellsJavaScript() {
        val context = LiveContext(app)
        // The sender id is padded with spaces, yet the lookups below use "9", so the id is trimmed
        // before use.
        module(context).showPopup(
            JavaOnlyMap.of("senderId", " 9 ", "senderName", "Eve", "body", "hi", "avatarUrl", Loopback.url("/avatar.png"))
        )
        val id = ChatMessageStore.notificationId("9")
        val notification = shown(app, id)
        assertEquals("high_priority_v3", notification.channelId)
        val style = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(notification)!!
        assertEquals("Eve", style.conversationTitle)
        assertEquals(listOf("hi"), style.messages.map { it.text.toString() })
        // The large icon comes from the avatar download, so its presence shows the avatar was
        // fetched and applied.
        assertTrue(notification.getLargeIcon() != null)

        notification.contentIntent.send()
        // Lets the main looper run what the sent intent starts, before the test checks the
        // notification, the history and the events.
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(notifications(app).getNotification(id))
        assertTrue(ChatMessageStore.loadMessages(app, "9").isEmpty())
        assertEquals(listOf("LocalNotificationClick"), context.emitted)
    }

    @Test
    fun initialNotificationDataComesFromTheCurrentActivityIntentOrIsNull() {
        // No activity is current yet, so the first call resolves null.
        val context = BridgeReactContext(app)
        val calls = mutableListOf<Pair<String, Any?>>()
        module(context).getInitialNotificationData(recordingPromise(calls))
        val tap = Intent(app, MainActivity::class.java).putExtra("notification_data", "{\"a\":\"1\"}")
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        // Makes the activity started by the tap the context's current activity, so the second call
        // reads its notification_data extra.
        context.onHostResume(activity)
        module(context).getInitialNotificationData(recordingPromise(calls))
        // After the intent is replaced with one that has no extra, the result is null again, so
        // the extra is read anew on each call.
        activity.intent = Intent()
        module(context).getInitialNotificationData(recordingPromise(calls))
        assertEquals(listOf("resolve" to null, "resolve" to "{\"a\":\"1\"}", "resolve" to null), calls)
    }

    @Test
    fun otherPopupsShareId1001WithTitleDefaultPictureAndTimeout() {
        val module = module(BridgeReactContext(app))
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("high_priority_v3")
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.importance)

        // A blank senderId counts as no sender, so the popup is not a chat. It goes under id 1001
        // with the default title, and a timeoutAfter of 0 means it never times out.
        module.showPopup(JavaOnlyMap.of("body", "first", "senderId", " "))
        var notification = shown(app, 1001)
        assertEquals("Уведомление", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(0L, notification.timeoutAfter)

        module.showPopup(JavaOnlyMap.of("title", "Sale", "body", "now", "imageUrl", Loopback.url("/photo.png"), "autoDismissMs", 5000))
        // The picture is downloaded first, so the test waits until the big-picture template shows
        // up.
        awaitMain { template(notifications(app).getNotification(1001)) != null }
        notification = notifications(app).getNotification(1001)
        // The second popup replaced the first under the same id instead of adding another.
        assertEquals(1, notifications(app).allNotifications.size)
        assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("android.app.Notification\$BigPictureStyle", template(notification))
        assertTrue(notification.getLargeIcon() != null)
        assertEquals(5000L, notification.timeoutAfter)

        // An autoDismissMs of 0 gives a timeoutAfter of 0 again, so the previous 5000 is not
        // carried over.
        module.showPopup(JavaOnlyMap.of("title", "Again", "autoDismissMs", 0))
        awaitMain { notifications(app).getNotification(1001).extras.getString(Notification.EXTRA_TITLE) == "Again" }
        assertEquals(0L, notifications(app).getNotification(1001).timeoutAfter)
    }

    @Test
    fun aChatPopupDuringAnOtherPopupsDownloadKeepsItsIdAndTappingTheOtherLeavesTheChat() {
        val module = module(BridgeReactContext(app))
        module.showPopup(JavaOnlyMap.of("title", "Sale", "imageUrl", Loopback.url("/photo.png")))
        // This chat popup is posted while the first popup's picture is still downloading.
        module.showPopup(JavaOnlyMap.of("senderId", "7", "body", "hi"))
        val chat = ChatMessageStore.notificationId("7")
        // The earlier popup still lands on 1001 once its download ends, so the chat in between did
        // not take its id.
        val other = shown(app, 1001)
        assertEquals("hi", shown(app, chat).extras.getString(Notification.EXTRA_TEXT))

        other.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications(app).getNotification(chat) != null)
        assertEquals(listOf("hi"), ChatMessageStore.loadMessages(app, "7").map { it.text })
    }

    @Test
    fun senderAliasesKeepOneNotificationEachAndSwipingClearsWithoutAnEvent() {
        val context = LiveContext(app)
        val module = module(context)
        // A blank sender_id falls back to senderId "a".
        module.showPopup(JavaOnlyMap.of("sender_id", " ", "senderId", "a", "body", "x"))
        // With no body, the title becomes the stored message text of sender "b".
        module.showPopup(JavaOnlyMap.of("sender_id", "b", "title", "from title"))
        val first = ChatMessageStore.notificationId("a")
        shown(app, first)
        val second = shown(app, ChatMessageStore.notificationId("b"))
        assertEquals(2, notifications(app).allNotifications.size)
        assertEquals(listOf("from title"), ChatMessageStore.loadMessages(app, "b").map { it.text })

        // A second message from "a" under the "image" key turns its notification into a big
        // picture. Its history then holds 2 messages.
        module.showPopup(JavaOnlyMap.of("senderId", "a", "body", "pic", "image", Loopback.url("/photo.png")))
        awaitMain { template(notifications(app).getNotification(first)) == "android.app.Notification\$BigPictureStyle" }

        // The delete intent fires when the user swipes the notification away. It clears b's
        // notification and history but sends no event, unlike a tap.
        second.deleteIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(notifications(app).getNotification(ChatMessageStore.notificationId("b")))
        assertTrue(ChatMessageStore.loadMessages(app, "b").isEmpty())
        assertEquals(2, ChatMessageStore.loadMessages(app, "a").size)
        assertTrue(context.emitted.isEmpty())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun avatarIsTheCentreSquareOfTheSourceAsA256Circle() {
        val source = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)
        source.eraseColor(Color.RED)
        // The source is 300 by 200: red, with a green centre square 200 wide from x 50 to 249.
        for (x in 50 until 250) for (y in 0 until 200) source.setPixel(x, y, Color.GREEN)
        val avatar = AvatarBitmaps.circularBitmap(source)
        assertEquals(256 to 256, avatar.width to avatar.height)
        assertEquals(Color.GREEN, avatar.getPixel(128, 128))
        // Scaling the 200-pixel centre square to 256 is a factor of 1.28, so x 4 maps to about
        // source x 53, inside the green. The red sides are therefore cut off.
        assertEquals(Color.GREEN, avatar.getPixel(4, 128))
        // The corner lies outside the circle, so it is transparent.
        assertEquals(Color.TRANSPARENT, avatar.getPixel(2, 2))
    }
}
