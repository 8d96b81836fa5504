/*
 * Picks the platform-specific counter for one metric when a counter is requested, by testing the
 * runtime type of the monitor implementation. Each instance pairs a Windows descriptor, a Unix
 * descriptor and an optional HTTP key. The Unix descriptor supplies the metric definition, and the
 * constructor requires the Windows one to report the same definition. createPreferredCounterFor
 * tries Windows, then HTTP, then Linux, and getWindowsPaths delegates the same way for Windows
 * monitors.
 */
package com.dalvinia.monitoring;

import com.dalvinia.monitoring.http.HttpMonitorImp;
import com.dalvinia.monitoring.http.HttpPerformanceCounter;
import com.dalvinia.monitoring.unix.LinuxPerformanceMonitorImp;
import com.dalvinia.monitoring.unix.PredefinedUnixCounterDescriptor;
import com.dalvinia.monitoring.windows.PredefinedWindowsCounterDescriptor;
import com.dalvinia.monitoring.windows.WindowsMonitorImp;
import com.dalvinia.util.Utils;

import java.util.List;

/**
 * A <code>GenericCounterDescriptor</code> is adaptive through
 * inspection of the runtime <code>SystemPerformanceMonitorImp</code>
 * it is evaluated with.
 */
class GenericCounterDescriptor
    extends PredefinedCounterDescriptor
    implements CounterDescriptor
{

    /**
     * http_key may be null, which turns off the HTTP branch of createPreferredCounterFor. Both
     * descriptors are dereferenced here, so they must be non-null when an instance is built.
     */
    private GenericCounterDescriptor(
        String http_key,
        CounterDescriptor windows_descriptor,
        PredefinedCounterDescriptor unix_descriptor) {
        super(

            // The descriptor of the metric to measure
            unix_descriptor._predefined_metric_type,

            // The larger of the two preferred sample types
            Utils.max(
                windows_descriptor.getPreferredDataSampleType(),
                unix_descriptor.getPreferredDataSampleType()));

        // A mismatch throws IllegalArgumentException, and because the instances below are built in
        // static initializers, such a mismatch makes class initialization fail.
        if (!windows_descriptor.getMetricDefinition().equals(
            unix_descriptor._predefined_metric_type)) {
            throw new IllegalArgumentException(
                windows_descriptor.getMetricDefinition()
                    + " != "
                    + unix_descriptor._predefined_metric_type);
        }

        _http_key = http_key;
        _windows_descriptor = windows_descriptor;
        _unix_descriptor = unix_descriptor;
    }

    @Override
    public List<String> getWindowsPaths(SystemPerformanceMonitorImp impl)
            throws PerformanceMonitorException {
        // Only Windows monitors get the Windows descriptor's paths. Other implementations, or an
        // instance whose Windows descriptor is null, fall back to the superclass.
        if (impl instanceof WindowsMonitorImp && _windows_descriptor != null) {
            return _windows_descriptor.getWindowsPaths(impl);
        }
        return super.getWindowsPaths(impl);
    }

    @Override
    public String getHttpKey() {
        return _http_key;
    }

    @Override
    public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp impl)
            throws PerformanceMonitorException {
        // Branch order matters: a monitor matching several types gets the first branch that
        // applies. When no branch applies, dc stays null and null is returned instead of an
        // exception being thrown.
        DataCounter dc = null;
        if (impl instanceof WindowsMonitorImp && _windows_descriptor != null) {
            dc = _windows_descriptor.createPreferredCounterFor(impl);
        } else if (impl instanceof HttpMonitorImp && getHttpKey() != null) {
            // Unlike the other branches, this one builds the counter here from this descriptor
            // itself instead of delegating to a platform descriptor.
            dc = new HttpPerformanceCounter((HttpMonitorImp) impl, this);
        } else if (impl instanceof LinuxPerformanceMonitorImp
            && _unix_descriptor != null) {
            dc = _unix_descriptor.createPreferredCounterFor(impl);
        }
        return dc;
    }

    /**
     * These fields are transient, so Java serialization skips them and a deserialized copy holds
     * null in each. The null checks above then send such a copy to the superclass paths or a null
     * counter.
     */
    private final transient CounterDescriptor _windows_descriptor;

    private final transient PredefinedCounterDescriptor _unix_descriptor;

    private final transient String _http_key;

    private static final long serialVersionUID = 914108904145615541L;

    /**
     * Only this constant and G_MEMORY_UTILIZATION set an HTTP key, so they are the only ones that
     * can yield a counter for HTTP monitors. The Windows side here is a RedundantCounterDescriptor
     * over two Windows descriptors, and its metric definition must still match the Unix
     * descriptor's.
     */
    static final GenericCounterDescriptor G_PROCESSOR_UTILIZATION = new GenericCounterDescriptor(
        "CPU%",
        new RedundantCounterDescriptor(
            PredefinedWindowsCounterDescriptor.W_PROCESSOR_UTILIZATION_PDH,
            PredefinedWindowsCounterDescriptor.W_PROCESSOR_UTILIZATION_LOCAL),
        PredefinedUnixCounterDescriptor.U_PROCESSOR_UTILIZATION);

    /**
     * A null HTTP key, as in most constants here, leaves HTTP monitors without a counter for this
     * metric.
     */
    static final GenericCounterDescriptor G_CONTEXT_SWITCHES_PERSEC = new GenericCounterDescriptor(
        null,
        PredefinedWindowsCounterDescriptor.W_CONTEXT_SWITCHES_PERSEC,
        PredefinedUnixCounterDescriptor.U_CONTEXT_SWITCHES_PERSEC);

    static final GenericCounterDescriptor G_THREAD_QUEUE_LENGTH = new GenericCounterDescriptor(
        null,
        PredefinedWindowsCounterDescriptor.W_THREAD_QUEUE_LENGTH,
        PredefinedUnixCounterDescriptor.U_THREAD_QUEUE_LENGTH);

    static final GenericCounterDescriptor G_MEMORY_UTILIZATION = new GenericCounterDescriptor(
        "memory%",
        PredefinedWindowsCounterDescriptor.W_MEMORY_UTILIZATION,
        PredefinedUnixCounterDescriptor.U_MEMORY_UTILIZATION);

    static final GenericCounterDescriptor G_IO_TIME_UTILIZED = new GenericCounterDescriptor(
        null,
        PredefinedWindowsCounterDescriptor.W_IO_TIME_UTILIZED,
        PredefinedUnixCounterDescriptor.U_IO_TIME_UTILIZED);

    static final GenericCounterDescriptor G_DSK_SERVICE_TIME = new GenericCounterDescriptor(
        null,
        PredefinedWindowsCounterDescriptor.W_DSK_SERVICE_TIME,
        PredefinedUnixCounterDescriptor.U_DSK_SERVICE_TIME);

    static final GenericCounterDescriptor G_DSK_QUEUE_LENGTH = new GenericCounterDescriptor(
        null,
        PredefinedWindowsCounterDescriptor.W_DSK_QUEUE_LENGTH,
        PredefinedUnixCounterDescriptor.U_DSK_QUEUE_LENGTH);

    static final GenericCounterDescriptor G_DSK_READS_PERSEC = new GenericCounterDescriptor(
        null,
        PredefinedWindowsCounterDescriptor.W_DSK_READS_PERSEC,
        PredefinedUnixCounterDescriptor.U_DSK_READS_PERSEC);

    static final GenericCounterDescriptor G_DSK_WRITES_PERSEC = new GenericCounterDescriptor(
        null,
        PredefinedWindowsCounterDescriptor.W_DSK_WRITES_PERSEC,
        PredefinedUnixCounterDescriptor.U_DSK_WRITES_PERSEC);

    static final GenericCounterDescriptor G_NET_PACK_RX_PERSEC = new GenericCounterDescriptor(
        null,
        PredefinedWindowsCounterDescriptor.W_NET_PACK_RX_PERSEC,
        PredefinedUnixCounterDescriptor.U_NET_PACK_RX_PERSEC);

    static final GenericCounterDescriptor G_NET_PACK_TX_PERSEC = new GenericCounterDescriptor(
        null,
        PredefinedWindowsCounterDescriptor.W_NET_PACK_TX_PERSEC,
        PredefinedUnixCounterDescriptor.U_NET_PACK_TX_PERSEC);

    static final GenericCounterDescriptor G_NET_BYTES_RX_PERSEC = new GenericCounterDescriptor(
        null,
        PredefinedWindowsCounterDescriptor.W_NET_BYTES_RX_PERSEC,
        PredefinedUnixCounterDescriptor.U_NET_BYTES_RX_PERSEC);

    static final GenericCounterDescriptor G_NET_BYTES_TX_PERSEC = new GenericCounterDescriptor(
        null,
        PredefinedWindowsCounterDescriptor.W_NET_BYTES_TX_PERSEC,
        PredefinedUnixCounterDescriptor.U_NET_BYTES_TX_PERSEC);

    static final GenericCounterDescriptor G_NET_RX_ERRORS = new GenericCounterDescriptor(
        null,
        PredefinedWindowsCounterDescriptor.W_NET_RX_ERRORS,
        PredefinedUnixCounterDescriptor.U_NET_RX_ERRORS);

    static final GenericCounterDescriptor G_NET_TX_ERRORS = new GenericCounterDescriptor(
        null,
        PredefinedWindowsCounterDescriptor.W_NET_TX_ERRORS,
        PredefinedUnixCounterDescriptor.U_NET_TX_ERRORS);

    static final GenericCounterDescriptor G_TCP_CONNECTIONS_ESTAB = new GenericCounterDescriptor(
        null,
        PredefinedWindowsCounterDescriptor.W_TCP_CONNECTIONS_ESTAB,
        PredefinedUnixCounterDescriptor.U_TCP_CONNECTIONS_ESTAB);

    static final GenericCounterDescriptor G_TCP_CONNECTIONS_FAILED = new GenericCounterDescriptor(
        null,
        PredefinedWindowsCounterDescriptor.W_TCP_CONNECTIONS_FAILED,
        PredefinedUnixCounterDescriptor.U_TCP_CONNECTIONS_FAILED);
    
    /**
     * As with the other constants, the constructor compares the Windows and Unix metric
     * definitions when the class is initialized.
     */
    static final GenericCounterDescriptor G_TCP_SEGMENTS_RETRANSMITTED = new GenericCounterDescriptor(
            null,
            PredefinedWindowsCounterDescriptor.W_TCP_SEGMENTS_RETRANSMITTED,
            PredefinedUnixCounterDescriptor.U_TCP_SEGMENTS_RETRANSMITTED);
}
