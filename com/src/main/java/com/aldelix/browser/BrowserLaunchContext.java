package com.aldelix.browser;

/**
 * Where a launched browser is used; the launch options and the way the proxy is applied depend on
 * it (see WindowsProxySettings, InternetExplorer, IePmLaunchSupport).
 */
public enum BrowserLaunchContext
{
    /** a browser window of its own, opened for recording */
    EXTERNAL_RECORDING_WINDOW,
    /** the browser control embedded in the application's window */
    EMBEDDED_CONTROL
}
