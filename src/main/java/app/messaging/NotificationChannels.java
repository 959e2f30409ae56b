/*
 * Wraps Android's NotificationChannel constructor, available from API level 26, in a static
 * factory.
 */
package app.messaging;

import android.app.NotificationChannel;

public abstract class NotificationChannels {
	public static NotificationChannel createChannel(String channelId, CharSequence channelName, int importance) {
		return new NotificationChannel(channelId, channelName, importance);
	}
}
