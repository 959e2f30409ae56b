/*
 * Keeps a short per-sender history of chat notification texts as a JSON array string in the
 * electronic_chat_notifications SharedPreferences file, with one key per sender. addMessage reads
 * the list through loadMessages, appends the new text with the current time, caps the count and
 * writes the list back through saveMessages. clearMessages deletes the key. notificationId gives
 * each sender a repeatable int, so that sender's notification can be posted and cancelled under
 * the same id.
 */
package app.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatMessageStore {
	public static final ChatMessageStore INSTANCE = new ChatMessageStore();

	private ChatMessageStore() {
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences("electronic_chat_notifications", Context.MODE_PRIVATE);
	}

	private static String messagesKey(String senderId) {
		return "messages_" + senderId;
	}

	public static List<ChatMessage> loadMessages(Context context, String senderId) {
		String json = preferences(context).getString(messagesKey(senderId), null);
		if (json == null) {
			return CollectionsKt.emptyList();
		}
		try {
			JSONArray jsonArray = new JSONArray(json);
			List<ChatMessage> messages = CollectionsKt.createListBuilder();
			int length = jsonArray.length();
			for (int i = 0; i < length; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				String text = jsonObject.optString("text", "");
				String trimmed = StringsKt.trim(text).toString();
				// Entries whose text is empty after trim are dropped, and a missing timestamp reads
				// as 0.
				if (trimmed.length() != 0) {
					messages.add(new ChatMessage(trimmed, jsonObject.optLong("timestamp", 0)));
				}
			}
			return CollectionsKt.build(messages);
		} catch (Exception e) {
			return CollectionsKt.emptyList();
		}
	}

	// Appends a message and keeps only the 7 most recent ones.
	public static List<ChatMessage> addMessage(Context context, String senderId, String text) {
		String trimmed = StringsKt.trim(text).toString();
		// Empty text changes nothing and just returns the stored history.
		if (trimmed.length() == 0) {
			return loadMessages(context, senderId);
		}
		List<ChatMessage> messages = CollectionsKt.toMutableList(loadMessages(context, senderId));
		messages.add(new ChatMessage(trimmed, System.currentTimeMillis()));
		// With seven stored and one appended, a size of 8 triggers takeLast(messages, 7), and its
		// result is what gets saved and returned.
		if (messages.size() > 7) {
			messages = CollectionsKt.takeLast(messages, 7);
		}
		saveMessages(context, senderId, messages);
		return messages;
	}

	public static void clearMessages(Context context, String senderId) {
		preferences(context).edit().remove(messagesKey(senderId)).apply();
	}

	public static int notificationId(String senderId) {
		// String.hashCode of the prefixed id always maps one sender to the same id, though two
		// senders can share one.
		return ("electronic_chat_" + senderId).hashCode();
	}

	private static void saveMessages(Context context, String senderId, List<ChatMessage> messages) {
		try {
			JSONArray jsonArray = new JSONArray();
			for (ChatMessage chatMessage : messages) {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("text", chatMessage.getText());
				jsonObject.put("timestamp", chatMessage.getTimestamp());
				jsonArray.put(jsonObject);
			}
			preferences(context).edit().putString(messagesKey(senderId), jsonArray.toString()).apply();
		} catch (Throwable thrown) {
			// A JSONException from put propagates as is, through the unchecked cast below, instead
			// of being wrapped.
			throw rethrowUnchecked(thrown);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable is thrown unchanged while the
		// compiler sees no checked exception.
		throw (T) thrown;
	}

	/**
	 * Value type whose equality and hash both depend on text and timestamp, so two entries with
	 * equal text but different times stay distinct.
	 */
	public static final class ChatMessage {
		private final String text;
		private final long timestamp;

		public ChatMessage(String text, long timestamp) {
			this.text = text;
			this.timestamp = timestamp;
		}

		public final String getText() {
			return this.text;
		}

		public final long getTimestamp() {
			return this.timestamp;
		}

		@Override
		public boolean equals(Object other) {
			if (this == other) {
				return true;
			}
			if (!(other instanceof ChatMessage)) {
				return false;
			}
			ChatMessage chatMessage = (ChatMessage) other;
			return Objects.equals(this.text, chatMessage.text) && this.timestamp == chatMessage.timestamp;
		}

		@Override
		public int hashCode() {
			return Long.hashCode(this.timestamp) + (this.text.hashCode() * 31);
		}

		@Override
		public String toString() {
			return "ChatMessage(text=" + this.text + ", timestamp=" + this.timestamp + ')';
		}
	}
}
