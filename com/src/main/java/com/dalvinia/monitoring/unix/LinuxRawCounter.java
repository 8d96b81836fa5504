package com.dalvinia.monitoring.unix;

import java.util.EnumSet;

/**
 * Identifiers of the raw values read from stat sources; derived counters name the ones they need
 * and look up their active index by these constants.
 */
public enum LinuxRawCounter
{
	//	ALL THE NUMBERS: note that CPU values should all be normalized to a common base, either time or jiffies

	//	CPU
	CpuTotalTime,
	CpuIdleTime,

	//	CPU Steal time is only present on kernels that run under a hypervisor.
	CpuStealTime, //  Can't count on it -- older kernels don't have it
	
	//	AIX VP/LPAR Manager-specific CPU values
	VirtualCpusOnline,
	PhysicalCpuConsumed,
	PhysicalCpuIdle,
	PhysicalCpuSteal,
	PhysicalCpuTimebase,
	PhysicalCpuEntitlement,	//	1.0 corresponds to one dedicated CPU

	//	System
	ContextSwitches,
	ProcessesRunning,
	
	//	Memory
	//  MemClaimable contains memory that *can be* reused, so it is not "free"
	//  in the sense of unused physical memory
	MemTotal,
	MemClaimable,
	MemCache,
	
	//	Pages
	PagesRead,
	PagesWritten,
	MajorPageFaults,

	//	Storage
	DiskReads,
	DiskWrites,
	DiskIoQueueLength,
	DiskMillisecondsInIo,
	DiskWeightedMillisecondsInIo,
	
	//	TCP layer connection management
	TcpEstablishedConnections,
	
	//	Total count of established connections, as reported by AIX sources
	TcpTotalEstablishedConnections,

    TcpEstablishedConnectionFailures,

	TcpSegmentsRetransmitted,
	
	//	Network interfaces
	NetworkInterfaceBytesReceived,
	NetworkInterfaceBytesTransmitted,
	NetworkInterfacePacketsReceived,
	NetworkInterfacePacketsTransmitted,
	NetworkInterfaceTransmitCollisions,
	NetworkPacketReceptionErrors,
	NetworkPacketTransmissionErrors,
	
	/**
	 * NanoTime is never in the AIX or optional sets, and the stat sources leave it untouched.
	 */
	NanoTime;	//	Fake counter that is left untouched by the stat sources
	
	
	//	Counters that are only supplied on AIX systems
	public static EnumSet<LinuxRawCounter> getAixSpecificCounters()
	{
		return EnumSet.of( VirtualCpusOnline,
					PhysicalCpuConsumed,
					PhysicalCpuIdle,
					PhysicalCpuSteal,
					PhysicalCpuTimebase,
					PhysicalCpuEntitlement,
					TcpTotalEstablishedConnections );
	}
	
	
	/**
	 * Counters that some Linux kernels do not supply, so their absence is tolerated.
	 */
	public static EnumSet<LinuxRawCounter> getLinuxOptionalCounters()
	{
		return EnumSet.of( CpuStealTime, MajorPageFaults );
	}
}
