package com.welvavex.agmantra.sync.cloud.auth.request;

/**
 * Told by Session.refreshTicket whether a new ticket came back.
 */
public interface TicketCallback {
	void onTicketRefreshed(boolean success);
}
