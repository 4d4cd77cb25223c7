package com.calretro.epvweb.client;

// set by an embedding host: the PACS session has expired (ERActivity)
public interface SessionExpiredHandler
{
	/**
	 * Takes no arguments and returns nothing. What follows is up to the implementation.
	 */
	void onSessionExpired();
}
