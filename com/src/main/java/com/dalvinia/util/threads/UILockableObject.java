package com.dalvinia.util.threads;

/**
* This interface allows the calling code to obtain the Object to be used to lock when modifying a given 
* UI component.
* <p>
* This solves the problem of having an object B, owned by component A, as the content within A's Swing UI 
* representation. A will obtain the Swing UI hierarchy's modification lock to lock the EDT and stop changes  
* to any of its UI components. A will then need to lock on B while modifying B or its UI components. B
* has different threads that may modify the UI, though, without the EDT locking first. B, in this case,
* would use the same object that A would use to lock the EDT. This way, B would prevent A from  
* considering itself fully up to date.
*/
public interface UILockableObject {

	  /**
	   * Get the lock to use for locking changes to this object and all its UI components. For this interface
	   * to make sense, the Object returned will be the same object that the event-dispatching thread 
	   * (EDT) uses to lock itself out while processing UI event notifications (a special case of 
	   * locking a UI hierarchy); the EDT is locked out for the duration of an event notification. 
	   * <p>
	   * The point of this interface is as follows. If an object B were to be Swing components managed by UI
	   * component A, then when code in A's constructor tried to ensure that it was fully up-to-date, A
	   * would lock the EDT and then lock objects in the UI hierarchy that could be modified 
	   * from within non-EDT threads. If B also had an AsyncThread that modified its UI components, it,
	   * too, would have to obtain A's EDT-locking object. It would do this through 
	   * implementing this interface, and would obtain the lock for A through its AsyncThread. The  
	   * AsyncThread can then lock before it starts to modify B's UI. Later, A can lock on B's AsyncThread
	   * when checking it is up-to-date.
	   */
	  public Object getModificationLock(); 	  
}
