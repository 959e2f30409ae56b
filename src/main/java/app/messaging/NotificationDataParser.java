/*
 * Reads fields from a notification's string-to-string data map. Each lookup tries a snake_case key
 * first and a camelCase key second. A value is trimmed and rejected when the result is empty,
 * which falls through to the next key and finally to null or a fallback.
 * messageImageUrl calls avatarUrl so that it can skip an image equal to the avatar. isValidMessage
 * needs both a sender id and non-empty text.
 */
package app.messaging;

import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;

public final class NotificationDataParser {
	public static final NotificationDataParser INSTANCE = new NotificationDataParser();

	private NotificationDataParser() {
	}

	/**
	 * Returns the trimmed avatar_url if it is non-empty, otherwise that of avatarUrl under the
	 * same test, otherwise null.
	 */
	public static String avatarUrl(Map<String, String> data) {
		String value = data.get("avatar_url");
		if (value != null) {
			String trimmed = StringsKt.trim(value).toString();
			String candidate = trimmed.length() > 0 ? trimmed : null;
			if (candidate != null) {
				return candidate;
			}
		}
		String altValue = data.get("avatarUrl");
		if (altValue != null) {
			String altTrimmed = StringsKt.trim(altValue).toString();
			if (altTrimmed.length() > 0) {
				return altTrimmed;
			}
		}
		return null;
	}

	// Returns the first non-empty image URL that differs from the avatar URL.
	public static String messageImageUrl(Map<String, String> data) {
		String avatarUrl = avatarUrl(data);
		// Keys are tried in this order, so message_image_url wins over the more generic image
		// keys, and a null is returned only after all seven fail.
		Iterator<String> keys = CollectionsKt.listOf(new String[]{"message_image_url", "messageImageUrl", "message_image", "messageImage", "image_url", "imageUrl", "image"}).iterator();
		while (true) {
			String candidate = null;
			if (!keys.hasNext()) {
				return null;
			}
			String value = data.get(keys.next());
			if (value != null) {
				String trimmed = StringsKt.trim(value).toString();
				if (trimmed.length() > 0) {
					candidate = trimmed;
				}
				// A candidate equal to the avatar is skipped. For example, if message_image_url
				// matches avatar_url but image_url differs, image_url is returned.
				if (candidate != null && (avatarUrl == null || !Objects.equals(candidate, avatarUrl))) {
					return candidate;
				}
			}
		}
	}

	public static String senderId(Map<String, String> data) {
		String value = data.get("sender_id");
		if (value != null) {
			String trimmed = StringsKt.trim(value).toString();
			String candidate = trimmed.length() > 0 ? trimmed : null;
			if (candidate != null) {
				return candidate;
			}
		}
		String altValue = data.get("senderId");
		if (altValue != null) {
			String altTrimmed = StringsKt.trim(altValue).toString();
			if (altTrimmed.length() > 0) {
				return altTrimmed;
			}
		}
		return null;
	}

	/**
	 * Unlike senderId, this falls back to fallbackTitle when neither key yields a non-empty value,
	 * and fallbackTitle may itself be null.
	 */
	public static String senderName(Map<String, String> data, String fallbackTitle) {
		String value = data.get("sender_name");
		String result = null;
		if (value != null) {
			String trimmed = StringsKt.trim(value).toString();
			String candidate = trimmed.length() > 0 ? trimmed : null;
			if (candidate != null) {
				return candidate;
			}
		}
		String altValue = data.get("senderName");
		if (altValue != null) {
			String altTrimmed = StringsKt.trim(altValue).toString();
			if (altTrimmed.length() > 0) {
				result = altTrimmed;
			}
		}
		return result == null ? fallbackTitle : result;
	}

	public static String messageText(String body, String title) {
		// When body is blank, title is used instead, and the chosen string is then trimmed.
		if (StringsKt.isBlank(body)) {
			body = title;
		}
		return StringsKt.trim(body).toString();
	}

	public static boolean isValidMessage(Map<String, String> data, String body, String title) {
		return senderId(data) != null && messageText(body, title).length() > 0;
	}
}
