/*
 * Dismisses a sender's chat notification when notification data arrives, whether as an Intent
 * extra, a JSON string or a parsed map. handleIntent reads the notification_data extra.
 * handleDataString flattens the JSON object into a string map, and handleData extracts the sender
 * id through NotificationDataParser. cancelForSender then clears that sender's stored history and
 * cancels the notification under its ChatMessageStore id.
 */
package app.messaging;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class NotificationHandler {
	public static final NotificationHandler INSTANCE = new NotificationHandler();

	private NotificationHandler() {
	}

	public static void handleIntent(Context context, Intent intent) {
		String notificationData;
		// A null intent or a missing extra does nothing.
		if (intent == null || (notificationData = intent.getStringExtra("notification_data")) == null) {
			return;
		}
		handleDataString(context, notificationData);
	}

	public static void handleDataString(Context context, String dataStr) {
		try {
			JSONObject json = new JSONObject(dataStr);
			Map<String, String> map = new LinkedHashMap<>();
			Iterator<String> keys = json.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Non-string JSON values become their string form.
				map.put(key, json.optString(key, ""));
			}
			handleData(context, map);
		} catch (Exception ignored) {
			// Malformed payloads are ignored.
		}
	}

	public static void handleData(Context context, Map<String, String> data) {
		String senderId = NotificationDataParser.senderId(data);
		if (senderId == null) {
			return;
		}
		cancelForSender(context, senderId);
	}

	public static void cancelForSender(Context context, String senderId) {
		ChatMessageStore.clearMessages(context, senderId);
		NotificationManagerCompat.from(context).cancel(ChatMessageStore.notificationId(senderId));
	}
}
