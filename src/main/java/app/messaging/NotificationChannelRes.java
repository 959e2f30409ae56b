/*
 * Exposes one public, non-final static int, which callers may reassign.
 */
package app.messaging;

public abstract class NotificationChannelRes {
	// Compiled resource id.
	public static int channelName = 2131689638;
}
