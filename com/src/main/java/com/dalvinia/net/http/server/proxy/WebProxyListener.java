/*
 * Callback interface for two per-transaction proxy events; EmptyWebProxyListener implements both
 * as no-ops.
 */
package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HttpTransaction;

public interface WebProxyListener
{
	public void beginTransaction(HttpTransaction txn);
	public void createdConnection(HttpTransaction txn);
}
