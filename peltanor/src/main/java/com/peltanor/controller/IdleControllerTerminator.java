/*
 * Singleton idle terminator that permits termination only while started and no problem has been
 * flagged. Each change passes the result to the inherited reset(boolean).
 */
package com.peltanor.controller;

import com.aldelix.trainer.server.IdleTerminator;
import com.aldelix.util.Debug;

public class IdleControllerTerminator extends IdleTerminator
{
	public static IdleControllerTerminator getInstance()
	{
		if (INSTANCE == null)
		{
			INSTANCE = new IdleControllerTerminator();
		}
		return INSTANCE;
	}
	
	private static IdleControllerTerminator INSTANCE = null;
	
	public void start()
	{
		Debug.log.out("IdleControllerTerminator.start()");
		_started = true;
		reset();
	}
	
	public void stop()
	{
		Debug.log.out("IdleControllerTerminator.stop()");
		_started = false;
		reset();
	}
	
	public void problem()
	{
		// Nothing shown clears this flag, so once set, start never re-enables termination.
		_problemed = true;
		reset();
	}
	
	public boolean allowTermination()
	{
		return _started && !_problemed;
	}
	
	private void reset()
	{
		reset(allowTermination());
	}

	private boolean _started = false;
	private boolean _problemed = false;
}
