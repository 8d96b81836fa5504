/*
 * Defines the fixed set of counter descriptors the monitor knows by metric, and keeps each one
 * unique across Java serialization. Each descriptor pairs a MetricDefinition with a preferred
 * DataSampleType, but equality, hashing and lookup depend on the metric alone. The public
 * constants alias instances built by the generic, Unix and Windows descriptor classes, and the
 * static block gathers them into COUNTERS, which lookupMetricDefinition searches. On writing,
 * writeReplace reduces any subclass to a plain instance of this class; on reading, readResolve
 * swaps that copy for the registered instance with the same metric.
 */
package com.dalvinia.monitoring;

import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.monitoring.unix.PredefinedUnixCounterDescriptor;
import com.dalvinia.monitoring.windows.PredefinedWindowsCounterDescriptor;

import java.io.InvalidObjectException;
import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The defaults below produce no counter, no Windows paths and no HTTP key; subclasses can override
 * them.
 */
public class PredefinedCounterDescriptor implements CounterDescriptor {
    /**
     * Sole basis of equals, hashCode, toString and registry lookup, and the only field kept in the
     * serialized stream.
     */
    protected final MetricDefinition _predefined_metric_type;
    /**
     * Transient, so it is not written; a deserialized copy regains a sample type only because
     * readResolve returns the registered instance in its place.
     */
    private final transient DataSampleType _preferred_sample_type;

    protected PredefinedCounterDescriptor(MetricDefinition metric_type,
            DataSampleType preferred_type
            ) {
        // Both arguments must be non-null; either one null throws NullPointerException before any
        // field is set.
        if (metric_type==null | preferred_type==null)
            throw new NullPointerException();

        _predefined_metric_type=metric_type;
        _preferred_sample_type=preferred_type;
    }

    @Override
    public final DataSampleType getPreferredDataSampleType() {
        return _preferred_sample_type;
    }

    @Override
    public final MetricDefinition getMetricDefinition() {
        return _predefined_metric_type;
    }

    @Override
    public DataCounter createPreferredCounterFor(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException {
        // A null result means this descriptor cannot build a counter itself;
        // RedundantCounterDescriptor treats null as a cue to try its next descriptor.
        return null;
    }

    @Override
    public List<String> getWindowsPaths(SystemPerformanceMonitorImp monitor) throws PerformanceMonitorException {
        return Collections.emptyList();
    }

    @Override
    public String getHttpKey() {
        return null;
    }

    /**
     * Linear scan of COUNTERS comparing metrics with equals; the first match in list order wins,
     * and null is returned when def matches no entry.
     */
    public static PredefinedCounterDescriptor lookupMetricDefinition(MetricDefinition def) {
        for(PredefinedCounterDescriptor cd:COUNTERS)
            if (cd.getMetricDefinition().equals(def))
                return cd;
        return null;
    }

    /**
     * Runs after deserialization: the incoming copy lacks its transient sample type, so the
     * registered instance with the same metric is returned instead. A metric not in COUNTERS fails
     * the read with InvalidObjectException.
     */
    protected Object readResolve() throws ObjectStreamException {
        PredefinedCounterDescriptor ret=lookupMetricDefinition(this.getMetricDefinition());
        if (ret==null)
            throw new InvalidObjectException("No predefined counter for metric "+getMetricDefinition());
        return ret;
    }
    /**
     * Runs before serialization: a subclass instance is written as a new plain
     * PredefinedCounterDescriptor with the same metric and sample type, so the stream names only
     * this class; an instance of exactly this class is written as itself.
     */
    protected Object writeReplace() throws ObjectStreamException {
        PredefinedCounterDescriptor ret=this;
        if (this.getClass()!=PredefinedCounterDescriptor.class)
            ret=new PredefinedCounterDescriptor(_predefined_metric_type, _preferred_sample_type);
        return ret;
    }

    @Override
    public boolean equals(Object object) {
        // Uses instanceof rather than a class check, so instances of different subclasses with the
        // same metric compare equal.
        if (!(object instanceof PredefinedCounterDescriptor))
            return false;
        PredefinedCounterDescriptor other_predefined=(PredefinedCounterDescriptor)object;
        return _predefined_metric_type.equals(other_predefined._predefined_metric_type);
    }

    @Override
    public int hashCode() {
        // Depends only on the metric, so it agrees with equals; XOR with a fixed class hash does
        // not change that.
        return _predefined_metric_type.hashCode()^CounterDescriptor.class.hashCode();
    }

    @Override
    public String toString() {
        return _predefined_metric_type.toString();
    }

    /**
     * Returns cd unchanged when it is already predefined; otherwise it returns a new
     * PredefinedCounterAdapter around it, so each call with a non-predefined descriptor yields a
     * distinct object.
     */
    protected static PredefinedCounterDescriptor predefine(CounterDescriptor cd) {
        if (cd instanceof PredefinedCounterDescriptor)
            return (PredefinedCounterDescriptor)cd;
        return new PredefinedCounterAdapter(cd);
    }


    private static final long serialVersionUID = 914108904145615541L;

    /**
     * The one constant created here rather than taken from a platform-specific descriptor class.
     */
    public final static PredefinedCounterDescriptor CURRENT_TIME=new VmCounterDescriptor.CurrentTimeCounterDescriptor();
    public final static PredefinedCounterDescriptor PROCESSOR_UTILIZATION=GenericCounterDescriptor.G_PROCESSOR_UTILIZATION;
    public final static PredefinedCounterDescriptor CPU_STEAL_TIME=PredefinedUnixCounterDescriptor.U_CPU_STEAL_TIME;
    public final static PredefinedCounterDescriptor PHYSICAL_CPU_UTILIZATION=PredefinedUnixCounterDescriptor.U_PHYSICAL_PROCESSOR_UTILIZATION;
    public final static PredefinedCounterDescriptor PHYSICAL_CPU_STEAL=PredefinedUnixCounterDescriptor.U_PHYSICAL_CPU_STEAL;
    public final static PredefinedCounterDescriptor ENTITLED_CPU_UTILIZATION=PredefinedUnixCounterDescriptor.U_CPU_ENTITLEMENT_UTILIZATION;
    public final static PredefinedCounterDescriptor CONTEXT_SWITCHES_PERSEC=GenericCounterDescriptor.G_CONTEXT_SWITCHES_PERSEC;
    public final static PredefinedCounterDescriptor THREAD_QUEUE_LENGTH=GenericCounterDescriptor.G_THREAD_QUEUE_LENGTH;
    public final static PredefinedCounterDescriptor MEMORY_UTILIZATION=GenericCounterDescriptor.G_MEMORY_UTILIZATION;
    public final static PredefinedCounterDescriptor CACHE_MEMORY_SIZE=PredefinedWindowsCounterDescriptor.W_CACHE_MEMORY_SIZE;
    public final static PredefinedCounterDescriptor CACHE_MEMORY_RATIO=PredefinedUnixCounterDescriptor.U_CACHE_MEMORY_RATIO;
    public final static PredefinedCounterDescriptor PAGE_READS_PERSEC=PredefinedWindowsCounterDescriptor.W_PAGE_READS_PERSEC;
    public final static PredefinedCounterDescriptor PAGE_WRITES_PERSEC=PredefinedWindowsCounterDescriptor.W_PAGE_WRITES_PERSEC;
    public final static PredefinedCounterDescriptor MAJOR_PAGE_FAULTS=PredefinedUnixCounterDescriptor.U_MAJOR_PAGE_FAULTS;
    public final static PredefinedCounterDescriptor PAGE_INS_PERSEC=PredefinedUnixCounterDescriptor.U_PAGE_INS_PERSEC;
    public final static PredefinedCounterDescriptor PAGE_OUTS_PERSEC=PredefinedUnixCounterDescriptor.U_PAGE_OUTS_PERSEC;
    public final static PredefinedCounterDescriptor IO_TIME_UTILIZED=GenericCounterDescriptor.G_IO_TIME_UTILIZED;
    public final static PredefinedCounterDescriptor DSK_SERVICE_TIME=GenericCounterDescriptor.G_DSK_SERVICE_TIME;
    public final static PredefinedCounterDescriptor DSK_QUEUE_LENGTH=GenericCounterDescriptor.G_DSK_QUEUE_LENGTH;
    public final static PredefinedCounterDescriptor DSK_READS_PERSEC=GenericCounterDescriptor.G_DSK_READS_PERSEC;
    public final static PredefinedCounterDescriptor DSK_WRITES_PERSEC=GenericCounterDescriptor.G_DSK_WRITES_PERSEC;
    public final static PredefinedCounterDescriptor NET_PACK_RX_PERSEC=GenericCounterDescriptor.G_NET_PACK_RX_PERSEC;
    public final static PredefinedCounterDescriptor NET_PACK_TX_PERSEC=GenericCounterDescriptor.G_NET_PACK_TX_PERSEC;
    public final static PredefinedCounterDescriptor NET_BYTES_RX_PERSEC=GenericCounterDescriptor.G_NET_BYTES_RX_PERSEC;
    public final static PredefinedCounterDescriptor NET_BYTES_TX_PERSEC=GenericCounterDescriptor.G_NET_BYTES_TX_PERSEC;
    public final static PredefinedCounterDescriptor NET_RX_ERRORS=GenericCounterDescriptor.G_NET_RX_ERRORS;
    public final static PredefinedCounterDescriptor NET_TX_ERRORS=GenericCounterDescriptor.G_NET_TX_ERRORS;
    public final static PredefinedCounterDescriptor NET_COLLISIONS=PredefinedUnixCounterDescriptor.U_NET_COLLISIONS;
    public final static PredefinedCounterDescriptor TCP_CONNECTIONS_ESTAB=GenericCounterDescriptor.G_TCP_CONNECTIONS_ESTAB;
    public final static PredefinedCounterDescriptor TCP_CONNECTIONS_ESTAB_PERSEC=PredefinedUnixCounterDescriptor.U_TCP_CONNECTIONS_ESTAB_PERSEC;
    public final static PredefinedCounterDescriptor TCP_CONNECTIONS_FAILED=GenericCounterDescriptor.G_TCP_CONNECTIONS_FAILED;
    public final static PredefinedCounterDescriptor TCP_SEGMENTS_RETRANSMITTED=GenericCounterDescriptor.G_TCP_SEGMENTS_RETRANSMITTED;

    /**
     * the predefined counters where there will definitely need to be an advanced OS monitor license
     */
    public final static List<PredefinedCounterDescriptor> ADVANCED_OS_COUNTERS =
            Collections.unmodifiableList(Arrays.asList(new PredefinedCounterDescriptor[]{
                    CPU_STEAL_TIME,
                    PHYSICAL_CPU_UTILIZATION,
                    PHYSICAL_CPU_STEAL,
                    ENTITLED_CPU_UTILIZATION,
                    CONTEXT_SWITCHES_PERSEC,
                    THREAD_QUEUE_LENGTH,
                    CACHE_MEMORY_SIZE,
                    CACHE_MEMORY_RATIO,
                    PAGE_READS_PERSEC,
                    PAGE_WRITES_PERSEC,
                    MAJOR_PAGE_FAULTS,
                    PAGE_INS_PERSEC,
                    PAGE_OUTS_PERSEC,
                    IO_TIME_UTILIZED,
                    DSK_SERVICE_TIME,
                    DSK_QUEUE_LENGTH,
                    DSK_READS_PERSEC,
                    DSK_WRITES_PERSEC,
                    NET_PACK_RX_PERSEC,
                    NET_PACK_TX_PERSEC,
                    NET_BYTES_RX_PERSEC,
                    NET_BYTES_TX_PERSEC,
                    NET_RX_ERRORS,
                    NET_TX_ERRORS,
                    NET_COLLISIONS,
                    TCP_CONNECTIONS_ESTAB,
                    TCP_CONNECTIONS_ESTAB_PERSEC,
                    TCP_CONNECTIONS_FAILED,
                    TCP_SEGMENTS_RETRANSMITTED,
            }));
    /**
     * Counters which are valid for a license with no specific implications for the underlying OS -- where there definitely
     * won't need to be an 'Advanced OS' counter license.
     */
    public final static List<PredefinedCounterDescriptor> LICENSE_INDEPENDENT_COUNTERS =
            Collections.unmodifiableList(Arrays.asList(new PredefinedCounterDescriptor[]{
                    CURRENT_TIME,
                    PROCESSOR_UTILIZATION,
                    MEMORY_UTILIZATION,
            }));
    /**
     * List of counters for which there are predefined counter descriptors.
     */
    public final static List<PredefinedCounterDescriptor> COUNTERS;
    static {
        // Capacity is the exact total, 3 license-independent plus 29 advanced plus the ASP.NET
        // list, so the list never has to grow.
        List<PredefinedCounterDescriptor> l=new ArrayList<PredefinedCounterDescriptor>(LICENSE_INDEPENDENT_COUNTERS.size()+ADVANCED_OS_COUNTERS.size()+
            PredefinedWindowsCounterDescriptor.ASP_DOTNET_COUNTERS.size());

        // Order matters to lookupMetricDefinition: license-independent first, then advanced OS,
        // then ASP.NET, so the earlier entry wins if two share a metric.
        l.addAll(LICENSE_INDEPENDENT_COUNTERS);
        l.addAll(ADVANCED_OS_COUNTERS);
        l.addAll(PredefinedWindowsCounterDescriptor.ASP_DOTNET_COUNTERS);
        // Made read-only so nothing can change the registry that lookup and readResolve rely on.
        COUNTERS=Collections.unmodifiableList(l);
    }


}
