package com.dalvinia.net.http.io;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.NetworkSpeedSetting;

/**
 * Provides throttling of player site's download bandwidth.
 */
public class BandwidthThrottle
{
	/**
	 * Self-throttles the download bandwidth. 
	 * 
	 * @param amount - The number of bytes just received
	 */
	public void processBytes( int amount )
	{
		// Infinity means no limit, so bytes are neither counted nor delayed.
		if ( Double.isInfinite(_max_bytes_per_millisec) || Double.isNaN( _max_bytes_per_millisec ) )
		{
			return;
		}

		_bytes += amount;

		if ( _debug_throttle )
		{
			Debug.log.out( "BandwidthThrottle.processBytes(): " + amount + " bytes received" );
		}

		// Milliseconds owed for the bytes counted so far; at 1000 bytes/ms, 2600 bytes round to 3
		// ms.
		long time_to_wait = Math.round(_bytes / _max_bytes_per_millisec);

		if ( time_to_wait > 0 )
		{
			// Subtracts only what the sleep pays for; rounding can leave a negative remainder that
			// credits later bytes.
			_bytes -= (time_to_wait * _max_bytes_per_millisec);

			try
			{
				if ( _debug_throttle )
				{
					Debug.log.out( "BandwidthThrottle.processBytes(): Sleeping for " + time_to_wait + "ms." );
				}
				Thread.sleep( time_to_wait );
			}
			catch ( InterruptedException ie )
			{
				// Restores the interrupt flag so callers can still see the interruption; the owed
				// time is not slept.
				Thread.currentThread().interrupt(); //reset interrupted flag
			}
		}
	}

	/**
	 * @param limit - Maximum bandwidth
	 */
	public void setBandwidthLimit( NetworkSpeedSetting limit )
	{
		// Bits per second divided by 8000 gives bytes per millisecond, so 8,000,000 bps is 1000
		// bytes/ms.
		_max_bytes_per_millisec = limit.getDownloadSpeedBitsPerSec() / 8000.0;
	}

	/**
	 * @param bitsPerSecond - Sets the bandwidth limit in bits/sec
	 */
	public void setBandwidthLimitbpS( int bitsPerSecond )
	{
		// Zero means unlimited rather than a rate that would block forever.
		if ( bitsPerSecond == 0 )
		{
			_max_bytes_per_millisec = Double.POSITIVE_INFINITY ;
		}
		else
		{
			_max_bytes_per_millisec = bitsPerSecond / 8000.0;
		}
	}

	/**
	 * The number of injected bytes per time unit (in this case, millisec).
	 */
	private double _max_bytes_per_millisec = Double.POSITIVE_INFINITY;

	/**
	 * Number of bytes injected and not yet paid for by sleeping.
	 */
	private long _bytes = 0;

	/**
	 * Debug flag for throttling tracing.
	 */
	public static boolean _debug_throttle = DebugProperties.getDebugState( "BandwidthThrottle.throttle" );

}
