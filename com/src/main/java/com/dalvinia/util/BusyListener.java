package com.dalvinia.util;

/**
 * Listener to changes to busy status.
 */
public interface BusyListener {

   /**
    * Callback when the busy status has changed.
    * @param source the object whose busy status has changed
    * @param is_now_busy the result of <var>source</var>#isBusy().  If <code>true</code>, <var>source</var> will be busy
    * until the next same callback with <code>false</code>.
    */
   public void busyStatusChanged(Object source, boolean is_now_busy);
}
