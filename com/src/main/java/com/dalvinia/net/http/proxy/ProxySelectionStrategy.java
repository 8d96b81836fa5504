package com.dalvinia.net.http.proxy;

import java.io.Serializable;

/**
 * ProxySelectionStrategy are used to determine what proxy behavior to execute.
 * They can be static, based on explicit user configuration, or they can be based on context,
 * such as the context of the application invoking a network connection
 *
 */
public interface ProxySelectionStrategy extends Serializable
{
	public iProxyAddressFactory getProxyCalculator();
}
