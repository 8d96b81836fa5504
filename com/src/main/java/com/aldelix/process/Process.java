/*
 * Keeps a list of process listeners and hands each process event to every one of them. Adding,
 * removing and dispatching all lock the same list, so registration from another thread waits until
 * a dispatch has finished.
 */
package com.aldelix.process;

import com.aldelix.util.Debug;
import com.aldelix.util.Timeable;

import java.util.ArrayList;

public class Process extends Timeable
{
	protected void notify(ProcessEvent pe)
	{
		synchronized(_vecListeners)
		{
			// Walks from last to first, so the most recently added listener hears the event first.
			for(int i=_vecListeners.size()-1; i>= 0; i--)
			{
				iProcessListener pl = (iProcessListener)_vecListeners.get(i);
				// An exception from one listener is only logged, and the remaining listeners still
				// get the event.
				try
				{
					pl.update(pe);
				}
				catch(Exception e) 
				{
				    Debug.log.out("Process.notify: while dispatching an event - ", e);
				}
			}
		}
	}

	public void addListener(iProcessListener pl)
	{
		synchronized(_vecListeners)
        {
			_vecListeners.add(pl);
        }
	}

	public void removeListener(iProcessListener pl)
	{
		synchronized(_vecListeners)
        {
			_vecListeners.remove(pl);
        }
	}

	private ArrayList _vecListeners = new ArrayList();
}
