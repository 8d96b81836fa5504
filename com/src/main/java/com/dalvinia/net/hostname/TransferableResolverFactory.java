/*
 * Serializable resolver factory that can return a version of itself prepared for the load engine.
 */
package com.dalvinia.net.hostname;

import java.io.Serializable;

public interface TransferableResolverFactory extends HostnameResolverFactory, Serializable
{
    TransferableResolverFactory prepareForLoadEngine();
}
