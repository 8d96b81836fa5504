package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HttpTransaction;

/**
 * Dummy implementation of WebProxyListener used when none has been 
 * registered (aka The Null Object Pattern).
 */
public class EmptyWebProxyListener implements WebProxyListener
{
	/**
	 * Ignores the event, so callers need no null check for a listener.
	 */
	public void beginTransaction(HttpTransaction txn) {
		/* do nothing */
	};
	
	public void createdConnection(HttpTransaction txn) {
		/* do nothing */
	};
}
