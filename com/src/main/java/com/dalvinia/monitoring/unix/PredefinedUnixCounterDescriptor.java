/*
 * Defines the fixed set of Linux metric descriptors and turns each one into a live counter for a
 * Linux performance monitor. Every descriptor binds a predefined metric definition and sample type
 * to one primary raw counter, plus optional secondary counters with a scalar and base. When a
 * counter is requested, `createPreferredCounterFor` picks an unformatted counter for descriptors
 * without secondaries and a formatted counter for the rest, handing the stored values through
 * unchanged. Two descriptors use a separate virtual-CPU descriptor type instead.
 */
package com.dalvinia.monitoring.unix;

import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.monitoring.DataCounter;
import com.dalvinia.monitoring.DataSampleType;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.PredefinedCounterDescriptor;
import com.dalvinia.monitoring.SystemPerformanceMonitorImp;

public class PredefinedUnixCounterDescriptor extends PredefinedCounterDescriptor {
	/**
	 * Raw counter whose value the metric is built from. Like the other three fields, it is
	 * transient, so default Java serialization does not write it.
	 */
	private final transient LinuxRawCounter _primary_counter;
	/**
	 * Null marks a descriptor that reports the primary counter alone; a non-null array selects the
	 * formatted counter path.
	 */
	private final transient LinuxRawCounter[] _secondary_counters;
	/**
	 * Scalar and base are only passed on to the formatted counter; they are ignored when there are
	 * no secondary counters.
	 */
	private final transient double _scalar;
	private final transient double _base;
	
	private PredefinedUnixCounterDescriptor(final PredefinedMetricDefinition metric_definition, final DataSampleType data_sample_type, final LinuxRawCounter primary_counter, final LinuxRawCounter[] secondary_counters, final double scalar, final double base) {
		super(metric_definition, data_sample_type);
		_primary_counter = primary_counter;
		_secondary_counters = secondary_counters;
		_scalar = scalar;
		_base = base;
	}
	
	/**
	 * Single-counter form: it passes null secondaries and zero scalar and base, so these
	 * descriptors always produce an unformatted counter.
	 */
	private PredefinedUnixCounterDescriptor(final PredefinedMetricDefinition metric_definition, final DataSampleType data_sample_type, final LinuxRawCounter primary_counter) {
		this(metric_definition, data_sample_type, primary_counter, null, 0.0D, 0.0D);
	}
	
	/**
	 * Returns null rather than throwing when the monitor is not the Linux implementation, so
	 * callers must handle a null counter.
	 */
	public DataCounter createPreferredCounterFor(final SystemPerformanceMonitorImp imp) throws PerformanceMonitorException {
		if (!(imp instanceof LinuxPerformanceMonitorImp))
			return null;
		final LinuxPerformanceMonitorImp platform_imp = (LinuxPerformanceMonitorImp) imp;
		final LinuxDataCounterConverter result;
		// For example, `U_THREAD_QUEUE_LENGTH` has null secondaries and takes this branch, while
		// `U_CPU_STEAL_TIME` has one secondary and takes the formatted branch.
		if (_secondary_counters == null) {
			result = new LinuxUnformattedDataCounter(platform_imp, this, _primary_counter);
		} else {
			result = new LinuxFormattedDataCounter(platform_imp, this, _primary_counter, _secondary_counters, _scalar, _base);
		}
		return result;
	}

	private static final long serialVersionUID = -2802341180018977220L;

	/**
	 * CPU and memory utilization pair an idle or claimable counter with a total, using scalar -100
	 * and base 100; the ratio-style entries below use scalar 100 and base 0 instead.
	 */
	public static final PredefinedCounterDescriptor U_PROCESSOR_UTILIZATION = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.CPU_PCT, DataSampleType.INT_TYPE, LinuxRawCounter.CpuIdleTime,
			new LinuxRawCounter[]{LinuxRawCounter.CpuTotalTime}, -100.0D, 100.0D);

	/**
	 * These two entries are built by `VirtualCpuUsageDescriptor`, not by this class, and differ
	 * only in the raw counter and the integer argument, 1 versus 100.
	 */
	public static final PredefinedCounterDescriptor U_PHYSICAL_PROCESSOR_UTILIZATION = new VirtualCpuUsageDescriptor(PredefinedMetricDefinition.VIRTUAL_CPU_PCT, LinuxRawCounter.VirtualCpusOnline, 1);

	public static final PredefinedCounterDescriptor U_CPU_ENTITLEMENT_UTILIZATION = new VirtualCpuUsageDescriptor(PredefinedMetricDefinition.ENTITLEMENT_CPU_PCT, LinuxRawCounter.PhysicalCpuEntitlement, 100);

	public static final PredefinedCounterDescriptor U_CPU_STEAL_TIME = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.CPU_STEAL_PCT, DataSampleType.INT_TYPE, LinuxRawCounter.CpuStealTime, new LinuxRawCounter[]{LinuxRawCounter.CpuTotalTime}, 100.0D, 0.0D);

	public static final PredefinedCounterDescriptor U_PHYSICAL_CPU_STEAL = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.PHYSICAL_CPU_STEAL_PCT, DataSampleType.INT_TYPE, LinuxRawCounter.PhysicalCpuSteal, new LinuxRawCounter[] {LinuxRawCounter.PhysicalCpuConsumed}, 100.0D, 0.0D);
	
	/**
	 * Per-second rates use `NanoTime` as the secondary counter. `TimeStatSource` supplies that
	 * counter from `System.nanoTime`, and the rates are scaled by the `NsPerS` constant of the
	 * formatted counter.
	 */
	public static final PredefinedCounterDescriptor U_CONTEXT_SWITCHES_PERSEC = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.CPU_CONTEXT_SWITCHES_PERSEC, DataSampleType.INT_TYPE, LinuxRawCounter.ContextSwitches, new LinuxRawCounter[]{LinuxRawCounter.NanoTime}, LinuxFormattedDataCounter.NsPerS, 0.0D);

	public static final PredefinedCounterDescriptor U_THREAD_QUEUE_LENGTH = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.CPU_PROCESS_QUEUE_LENGTH, DataSampleType.INT_TYPE, LinuxRawCounter.ProcessesRunning);

	public static final PredefinedCounterDescriptor U_MEMORY_UTILIZATION = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.MEMORY_PCT, DataSampleType.INT_TYPE, LinuxRawCounter.MemClaimable,
			new LinuxRawCounter[]{LinuxRawCounter.MemTotal}, -100.0D, 100.0D);

	public static final PredefinedCounterDescriptor U_CACHE_MEMORY_RATIO = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.CACHE_MEMORY_ALLOCATION_RATIO, DataSampleType.INT_TYPE, LinuxRawCounter.MemCache,
			new LinuxRawCounter[]{LinuxRawCounter.MemTotal}, 100.0D, 0.0D);

	public static final PredefinedCounterDescriptor U_MAJOR_PAGE_FAULTS = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.MEMORY_MAJOR_PAGE_FAULTS_PERSEC, DataSampleType.INT_TYPE, LinuxRawCounter.MajorPageFaults, new LinuxRawCounter[]{LinuxRawCounter.NanoTime},
			LinuxFormattedDataCounter.NsPerS, 0.0D);

	public static final PredefinedCounterDescriptor U_PAGE_INS_PERSEC = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.MEMORY_PAGEINS_PERSEC, DataSampleType.DOUBLE_TYPE, LinuxRawCounter.PagesRead, new LinuxRawCounter[] {LinuxRawCounter.NanoTime}, LinuxFormattedDataCounter.NsPerS, 0.0D);

	public static final PredefinedCounterDescriptor U_PAGE_OUTS_PERSEC = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.MEMORY_PAGEOUTS_PERSEC, DataSampleType.DOUBLE_TYPE, LinuxRawCounter.PagesWritten, new LinuxRawCounter[] {LinuxRawCounter.NanoTime}, LinuxFormattedDataCounter.NsPerS, 0.0D);

	/**
	 * This is the only entry scaled by `NsPerMs` times 100 rather than `NsPerS`.
	 */
	public static final PredefinedCounterDescriptor U_IO_TIME_UTILIZED = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.DISK_PCT_IOTIME, DataSampleType.INT_TYPE, LinuxRawCounter.DiskMillisecondsInIo, new LinuxRawCounter[]{LinuxRawCounter.NanoTime}, LinuxFormattedDataCounter.NsPerMs * 100.0D, 0.0D);

	/**
	 * This is the only descriptor with three secondary counters: queue length, reads and writes.
	 * It uses scalar 1 and base 0.
	 */
	public static final PredefinedCounterDescriptor U_DSK_SERVICE_TIME = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.DISK_AVG_SERVICE_TIME, DataSampleType.DOUBLE_TYPE, LinuxRawCounter.DiskWeightedMillisecondsInIo, new LinuxRawCounter[] {LinuxRawCounter.DiskIoQueueLength, LinuxRawCounter.DiskReads, LinuxRawCounter.DiskWrites}, 1.0D, 0.0D);

	/**
	 * Queue length, the error counts, collisions and established connections are single-counter
	 * descriptors, reported without secondaries.
	 */
	public static final PredefinedCounterDescriptor U_DSK_QUEUE_LENGTH = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.DISK_QUEUE_LENGTH, DataSampleType.INT_TYPE, LinuxRawCounter.DiskIoQueueLength);

	public static final PredefinedCounterDescriptor U_DSK_READS_PERSEC = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.DISK_READS_PERSEC, DataSampleType.DOUBLE_TYPE, LinuxRawCounter.DiskReads, new LinuxRawCounter[]{LinuxRawCounter.NanoTime}, LinuxFormattedDataCounter.NsPerS,
			0.0D);

	public static final PredefinedCounterDescriptor U_DSK_WRITES_PERSEC = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.DISK_WRITES_PERSEC, DataSampleType.DOUBLE_TYPE, LinuxRawCounter.DiskWrites, new LinuxRawCounter[]{LinuxRawCounter.NanoTime}, LinuxFormattedDataCounter.NsPerS,
			0.0D);

	public static final PredefinedCounterDescriptor U_NET_PACK_RX_PERSEC = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.NETWORK_PACKETS_RX_PERSEC, DataSampleType.INT_TYPE, LinuxRawCounter.NetworkInterfacePacketsReceived,
			new LinuxRawCounter[]{LinuxRawCounter.NanoTime}, LinuxFormattedDataCounter.NsPerS, 0.0D);

	public static final PredefinedCounterDescriptor U_NET_PACK_TX_PERSEC = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.NETWORK_PACKETS_TX_PERSEC, DataSampleType.INT_TYPE, LinuxRawCounter.NetworkInterfacePacketsTransmitted,
			new LinuxRawCounter[]{LinuxRawCounter.NanoTime}, LinuxFormattedDataCounter.NsPerS, 0.0D);

	public static final PredefinedCounterDescriptor U_NET_BYTES_RX_PERSEC = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC, DataSampleType.INT_TYPE, LinuxRawCounter.NetworkInterfaceBytesReceived, new LinuxRawCounter[]{LinuxRawCounter.NanoTime},
			LinuxFormattedDataCounter.NsPerS, 0.0D);

	public static final PredefinedCounterDescriptor U_NET_BYTES_TX_PERSEC = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC, DataSampleType.INT_TYPE, LinuxRawCounter.NetworkInterfaceBytesTransmitted,
			new LinuxRawCounter[]{LinuxRawCounter.NanoTime}, LinuxFormattedDataCounter.NsPerS, 0.0D);

	public static final PredefinedCounterDescriptor U_NET_RX_ERRORS = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.NETWORK_RX_ERRORS, DataSampleType.INT_TYPE, LinuxRawCounter.NetworkPacketReceptionErrors);

	public static final PredefinedCounterDescriptor U_NET_TX_ERRORS = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.NETWORK_TX_ERRORS, DataSampleType.INT_TYPE, LinuxRawCounter.NetworkPacketTransmissionErrors);

	public static final PredefinedCounterDescriptor U_NET_COLLISIONS = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.NETWORK_OUTGOING_COLLISIONS, DataSampleType.INT_TYPE, LinuxRawCounter.NetworkInterfaceTransmitCollisions);

	public static final PredefinedCounterDescriptor U_TCP_CONNECTIONS_ESTAB = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.TCP_CONNECTIONS_ESTABLISHED, DataSampleType.INT_TYPE, LinuxRawCounter.TcpEstablishedConnections);
	
	/**
	 * This rate is built from the cumulative established-connection counter, while
	 * `U_TCP_CONNECTIONS_ESTAB` above reports the current count alone.
	 */
	public static final PredefinedCounterDescriptor U_TCP_CONNECTIONS_ESTAB_PERSEC = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.TCP_CONNECTIONS_ESTABLISHED_PERSEC, DataSampleType.DOUBLE_TYPE, LinuxRawCounter.TcpTotalEstablishedConnections, new LinuxRawCounter[]{LinuxRawCounter.NanoTime}, LinuxFormattedDataCounter.NsPerS,
			0.0D);
	
	public static final PredefinedCounterDescriptor U_TCP_CONNECTIONS_FAILED = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.TCP_CONNECTION_FAILURES, DataSampleType.INT_TYPE, LinuxRawCounter.TcpEstablishedConnectionFailures);

	public static final PredefinedCounterDescriptor U_TCP_SEGMENTS_RETRANSMITTED = new PredefinedUnixCounterDescriptor(PredefinedMetricDefinition.TCP_SEGMENTS_RETRANSMITTED_PERSEC, DataSampleType.DOUBLE_TYPE, LinuxRawCounter.TcpSegmentsRetransmitted, new LinuxRawCounter[]{LinuxRawCounter.NanoTime},
			LinuxFormattedDataCounter.NsPerS, 0.0D);
}
