/*
 * A monitor bound to the MonitorPool that owns it. Closing it calls the pool's removeMonitor,
 * which closes the backend and drops it from the pool's lists.
 */
package com.dalvinia.monitoring;

public abstract class PooledMonitor<
    M extends SystemPerformanceMonitorImp,
    P extends MonitorPool>
    extends SystemPerformanceMonitor<M>
{

    public PooledMonitor(M backend, P pool) {
        super(backend);

        if (pool == null) {
            throw new IllegalArgumentException();
        }

        _pool = pool;
    }

    @Override
    public void close()
            throws PerformanceMonitorException {
        _pool.removeMonitor(this);
    }

    public P getPool() {
        return _pool;
    }

    protected final P _pool;
}
