/*
 * Stand-in for peltanor.SetProxy, the Windows helper (JNI class of the PeltaNorProxy DLL) that sets
 * Internet Explorer's proxy for the next launched instance or for the calling process. The helper is
 * not served by any registry, so this file declares the members com.aldelix.browser.IEStubProxifier
 * uses: the native calls bind to the DLL when IEStubProxifier has loaded it (Windows only); the
 * callbacks are the hooks the native side calls back.
 */
package peltanor;

public class SetProxy
{
   /**
    * Asks the native side to apply the proxy to the next process named name (without extension)
    * that starts within timeout seconds; onSetProxy() or onTimeout() reports the outcome.
    */
   public native void setNextInstanceProxyServer(String name, int type, int timeout, String proxy) throws Exception;

   /**
    * Applies the proxy ("host:port" or "http=h:p https=h:p") to the calling process's WinINet
    * settings.
    */
   public native void setInProcessProxyServer(String proxy) throws Exception;

   /** Called by the native side once the proxy was applied. */
   public void onSetProxy()
   {
   }

   /** Called by the native side when no matching instance started in time. */
   public void onTimeout()
   {
   }
}
