package com.welvavex.agmantra.login;

/**
 * The outcome of a login or a ticket refresh.
 */
public class RefreshResult {
	/** True when a ticket came back. */
	public boolean success = false;
	/** True when the user may sign in as another user (the UserImpersonation feature). */
	public boolean canImpersonate = false;
}
