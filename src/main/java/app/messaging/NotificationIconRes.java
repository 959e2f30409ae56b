/*
 * Exposes one public, non-final static int, which callers may reassign.
 */
package app.messaging;

public abstract class NotificationIconRes {
	// Compiled resource id.
	public static int smallIcon = 2131165303;
}
