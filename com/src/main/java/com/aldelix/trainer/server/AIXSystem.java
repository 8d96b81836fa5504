package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.dalvinia.monitoring.PerformanceMonitorException;
import com.dalvinia.monitoring.SystemPerformanceMonitor;
import com.dalvinia.monitoring.unix.UnixPerformanceMonitor;
import com.dalvinia.monitoring.unix.aix.AixPerformanceMonitorFactory;

import java.io.IOException;

public class AIXSystem extends PerformanceMonitoredSystem
{
	AIXSystem()
	{
		// The native methods below depend on this library. If it cannot be loaded, the constructor
		// throws UnsatisfiedLinkError before any monitor is created.
		System.loadLibrary(LIBRARY_NAME);
		UnixPerformanceMonitor monitor = null;
		try
		{
			// Disk statistics collection is enabled before the live monitor is created, presumably
			// so that the monitor's first disk readings are populated.
			checkDiskMetrics();
			monitor = AixPerformanceMonitorFactory.createLiveMonitor(this);
		}
		catch (PerformanceMonitorException e)
		{
			Debug.log.out("Unable to init pseudo monitor", e);
		}
		// The monitor stays null if creation failed, and getLocalPerformanceMonitor then returns
		// null.
		_monitor = monitor;
	}

	private void checkDiskMetrics()
	{
		try
		{
			long state = getSystemParameter(SYSP_V_IOSTRUN);
			// A nonzero value means collection was already on. It is left alone and no shutdown
			// hook is added, so a setting the system already had is never switched off on exit.
			if (state != 0)
			{
				Debug.log.out("AIXSystem: disk statistic collection already enabled");
				return;
			}
			setSystemParameter(SYSP_V_IOSTRUN, 1);
			// The shutdown hook turns collection back off on JVM exit, but only because this
			// instance turned it on.
			Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() { public void run()
			{
				try
				{
					setSystemParameter(SYSP_V_IOSTRUN, 0);
				}
				catch (IOException e) { Debug.log.out("AIXSystem$ShutdownHook: unable to restore system disk statistics collection", e); }
			}}));
			Debug.log.out("AIXSystem: disk statistic collection was disabled - it has been temporarily enabled");
		}
		catch (IOException e)
		{
			Debug.log.out("AIXSystem: unable to update system disk statistics collection", e);
		}
	}

	public String getTaskList() throws IOException
	{
		return("");
	}

	public native long getSystemParameter(int param_id) throws IOException;

	public native void setSystemParameter(int param_id, long value) throws IOException;	
	
	public native long getSystemConfig(int param_id) throws IOException;
	
	public SystemPerformanceMonitor<?> getLocalPerformanceMonitor()
	{
		return _monitor;
	}
	
	static final int
		SYSP_V_BUFHW             =  0,	/* buffer cache highwater mark		*/
		SYSP_V_MBUFHW            =  1,	/* mbuf highwater mark			*/
		SYSP_V_MAXUP             =  2,	/* unique users allowed			*/
		SYSP_V_IOSTRUN           =  3,	/* IO statistics collection 		*/
		SYSP_V_LEASTPRIV         =  4,	/* least privilege			*/
		SYSP_V_AUTOST            =  5,	/* autostart			*/

		SYSP_V_MAXPOUT           =  6,
		SYSP_V_MINPOUT           = 7,	/* write throttle values		*/

		SYSP_V_MEMSCRUB          = 8,	/* Background memory scrubber option	*/
		SYSP_V_FULLCORE          = 9,	/* Full core on set* switch		*/
		SYSP_V_INITLVL           = 10;	/* Max initlevel number			*/

	static final int SYSP_V_PRE430CORE	= 11,	/* pre-4.3.0 core file		*/
		SYSP_V_COREFORMAT	= 11,	/* core file format		*/
		SYSP_V_XMGC		= 12,	/* force-execs with gc off	*/
		SYSP_V_CPUGUARD		= 13,	/* CPU Guard policy		*/
		SYSP_V_NCARGS		= 14,
		SYSP_V_PRE520TUNE	= 15,	/* pre-520 tuning		*/
		SYSP_V_HARDSTACK	= 16,	/* hard stk limit (32-bit apps)	*/
		SYSP_V_XMDBG_SEGS	= 17,	/* global shmatted segments	*/
						/* dumped?			*/
		SYSP_V_MAX_LOGNAME      = 18,      /* max. length of a login name  */
		SYSP_V_NUM_XMFRECS      = 19,
		SYSP_V_SED_CONFIG	= 20,	/* Safe Exception Delivery	*/
		SYSP_V_ACL_CONFIG	= 21,	/* Default ACL format		*/
		SYSP_V_ENHANCED_RBAC	= 22,	/* Enhanced RBAC mode 		*/
		SYSP_V_TURBO_ACCT	= 23;	/* Turbo functionality 		*/
	
	/**
	 * The highest parameter index in the first two groups, 0 to 23. The 1024-based group comes
	 * after it.
	 */
	static final int SYSP_MAX_RW = 23;
		
	static final int SYSP_V_LOCK		= 1024,
		SYSP_VE_LOCK            = 1025, /* kernel lock table size (extbl)    */
		SYSP_V_FILE             = 1026, /* file table size                   */
		SYSP_VE_FILE            = 1027, /* file table size (extbl)           */
		SYSP_V_PROC             = 1028, /* process table size                */
		SYSP_VE_PROC            = 1029, /* process table size (extbl)        */
		SYSP_V_CLIST            = 1030, /* # chars (in tty buffers) allowed  */
		SYSP_V_THREAD           = 1031, /* # threads allowed                 */
		SYSP_VE_THREAD          = 1032, /* # threads allowed (extbl)         */
		SYSP_VB_PROC		= 1033, /* process table size (base)	     */
		SYSP_VB_THREAD		= 1034, /* # threads allowed (base)	     */
		SYSP_V_NCPUS		= 1035, /* number of online CPUs	     */
		SYSP_V_NCPUS_CFG	= 1036; /* number of configured CPUs	     */
	
	
	/* Constants for getSystemConfig() function call */
	public static final int  _SC_ARG_MAX          =0;
	public static final int  _SC_CHILD_MAX        =1;
	public static final int  _SC_CLK_TCK          =2;
	public static final int  _SC_NGROUPS_MAX      =3;
	public static final int  _SC_OPEN_MAX         =4;
	public static final int  _SC_STREAM_MAX       =5;
	public static final int  _SC_TZNAME_MAX       =6;
	public static final int  _SC_JOB_CONTROL      =7;
	public static final int  _SC_SAVED_IDS        =8;
	public static final int  _SC_VERSION          =9;

	private final UnixPerformanceMonitor _monitor;
	private static final String LIBRARY_NAME = "aixutils";
}
