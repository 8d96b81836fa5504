/*
 * Callback told when a ProxyTester run ends, whether it passed or failed.
 */
package com.dalvinia.net.http.proxy;

public interface ProxyTestListener
{
    public void proxyTestFinished();

}
