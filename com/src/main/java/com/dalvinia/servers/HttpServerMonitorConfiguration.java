package com.dalvinia.servers;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.monitoring.DataCollectionListener;
import com.dalvinia.monitoring.ISystemPerformanceMonitor;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.http.HttpMonitor;
import com.dalvinia.net.http.HttpUrl;

/**
 * Server monitor configuration which measures performance of a
 * configured HTTP URL.
 */
public class HttpServerMonitorConfiguration
extends ServerMonitorConfiguration
{
    /**
     * Standard constructor, initializes final fields.
     * @param name The URL to monitor; also identifies this configuration.
     */
    public HttpServerMonitorConfiguration(HttpUrl name)
    {
        if(null == name)
            throw new NullPointerException();
        _url = name;
    }

    HttpServerMonitorConfiguration(String name)
    {
        // Parses the string into an HttpUrl.
        this(new HttpUrl(name));
    }

    /**
     * Just creates and returns the HttpServerMonitor, as it needs
     * no additional initialization.
     *
     * @throws java.lang.Exception Any exception indicates
     *   failure in creation.
     */
    @Override
    protected ServerMonitor createMonitor() throws Exception
    { return new HttpServerMonitor(this, this.createPerformanceMonitor()); }

    @Override
    public boolean equals(Object other)
    {
        if(!(other instanceof HttpServerMonitorConfiguration))
            return false;
        return this._url.equals(((HttpServerMonitorConfiguration)other)._url);
    }

    @Override
    public String getHost()
    { return _url.getHost(); }

    @Override
    String getMonitorString()
    { return _url.toString(); }

    public HttpUrl getUrl()
    { return _url; }

    @Override
    public int hashCode()
    {
        // Hashes the URL text, consistent with equals, which compares URLs.
        return _url.toString().hashCode();
    }

    /**
     * Creates a monitor to verify it can be enabled, then disables it again.
     * @see com.dalvinia.servers.ServerMonitorConfiguration#testEnable()
     */
    @Override
    protected void testEnable() throws Exception
    { createMonitor().disable(); }

    /**
     * Gets a pooled monitor and waits for its first data collection; on failure or timeout the
     * monitor is returned to the pool and the exception rethrown.
     */
    private HttpMonitor createPerformanceMonitor() throws Exception
    {
        ServerMonitorManager.MonitorPool monitor_pool = getManager().getMonitorManager().getMonitorPool();
        HttpMonitor m = monitor_pool.getHttpMonitor(_url);
        MonitorTestListener l = new MonitorTestListener();
        m.addDataCollectionListener(l);
        try {
            l.await();
        } catch (Exception e) {
            monitor_pool.closeMonitor(m);
            throw e;
        } finally {
            // The test listener is removed in every outcome.
            m.removeDataCollectionListener(l);
        }
        return m;
    }

    static class MonitorTestListener implements DataCollectionListener {
        public synchronized void performanceDataCollectionFailed(ISystemPerformanceMonitor spm, PerformanceMonitorException exc) {
            if (null != exc)
                _exception = exc;
            // A failure with a null exception keeps the previous state, which starts as the
            // timeout error.
            notify();
        }
        public synchronized void performanceDataCollected(ISystemPerformanceMonitor spm) {
            _exception = null;
            notify();
        }
        public synchronized void await() throws Exception {
            // Waits for twice the configured enable timeout; a notify arriving before wait() is
            // lost, and such a wait times out with whatever state holds.
            wait(SystemProperties.getInstance().getHttpEnableServerMonitorTimeout().toMilliSeconds() * 2);
            if(null != _exception)
                throw _exception;
        }
        /**
         * Starts as a timeout error so that a wait ending with no notification fails.
         */
        private Exception _exception = new MonitorValidationException(TextFactory.getText("MonitorValidationException.error_timeout"));
    }

    private final HttpUrl   _url;
	@Override
	public ServerMonitorType getServerMonitorType() {
		return ServerMonitorType.HTTP;
	}
}
