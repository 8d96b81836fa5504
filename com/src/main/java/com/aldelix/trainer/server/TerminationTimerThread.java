package com.aldelix.trainer.server;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.Duration;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/** This thread can be given a pre-set time offset after which the engine will shutdown the
 *  host machine.
 */
public class TerminationTimerThread extends Thread {
	public TerminationTimerThread( Duration shutdown_time_offset ) {
		long time_now = System.currentTimeMillis( );
		// The deadline is fixed when the object is built, so the delay counts from construction,
		// not from when run begins.
		_shutdown_time = time_now + shutdown_time_offset.toMilliSeconds();
		if ( _debug_termination_timer ) {
			Debug.log.out("TimerTerminationThread scheduled to shutdown this instance in " + shutdown_time_offset );
		}
		// The thread starts from the constructor, so the caller only has to create it.
		start( );
	}

	public synchronized void cancel( ) {
		_cancel = true;
		// The interrupt wakes the sleep early; the flag tells run to exit instead of sleeping
		// again.
		this.interrupt();
	}

	@Override
	public void run( ) {
		// determine how far into the future the shutdown needs to occur
		//   and sleep until then before issuing the shutdown command
		while ( System.currentTimeMillis( ) < _shutdown_time ) {
			long delay = _shutdown_time - System.currentTimeMillis( );
			try {
				// When less than a second remains, shutdown goes ahead at once rather than
				// sleeping again.
				if ( delay >= 1000 ) {
					Thread.sleep( delay );
				} else {
					break;
				}
			} catch ( InterruptedException ie ) {
				if ( _cancel ) {
					if ( _debug_termination_timer ) {
						Debug.log.out("Idle termination request cancelled.");
					}
					return;
				}
			}
		}
		try {
			if ( _debug_termination_timer ) {
				Debug.log.out("TerminationTimerThread.run() - shutting down the OS at " + DateFormat.getTimeInstance().format( new Date( ) ) );
			}
			// Runs the configured termination command; only an IOException is caught and logged.
			Runtime.getRuntime( ).exec( SystemProperties.getInstance().getIdleEngineTerminationCommand() );
		} catch ( IOException ioe ) {
			Debug.log.out("TerminationTimerThread.run() - unable to issue shutdown command", ioe );
		}
	}


	private volatile boolean _cancel = false;
	private volatile long _shutdown_time;

	protected static boolean _debug_termination_timer = com.aldelix.util.DebugProperties.getDebugState( "TerminationTimerThread.status" );

}
