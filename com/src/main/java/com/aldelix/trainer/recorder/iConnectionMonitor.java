package com.aldelix.trainer.recorder;

import java.util.Set;

/**
 * Watches the traffic of a recording, so the user can be told whether it is still in flight.
 */
public interface iConnectionMonitor
{
   /** Recording started; forget earlier traffic. */
   public void started();

   /** Recording stopped. */
   public void stopped();

   /** @return the time (ms) of the last traffic seen */
   public long lastActivity();

   /**
    * Reports the sending half of the activity that isActive covers.
    */
   public boolean isSending();

   /**
    * Reports the receiving half of the activity that isActive covers.
    */
   public boolean isReceiving();

   /** @return true while requests were sent and their responses have not started */
   public boolean isWaiting();

   /** @return true when nothing is being sent, received or waited for */
   public boolean isIdle();

   /** @return true while something is being sent or received */
   public boolean isActive();

   /** @return true when responses are awaited and nothing moves */
   public boolean isStalled();

   /** @return the servers (host:port) that traffic is waiting on */
   public Set<String> waitingOn();
}
