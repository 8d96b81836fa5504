/*
 * Stand-in for jtools.license.LicenseEventListener from the maker's licence library, which is not
 * served by any registry: what a licence monitor reports from the network.
 */
package jtools.license;

import java.util.EventListener;

public interface LicenseEventListener extends EventListener
{
   /** Another program announced itself (an engine, a server agent or a controller's licence). */
   void announceReceived(LicenseEvent event);

   /** Another program asked the holders of the memento's licence to stop using it. */
   void terminateReceived(LicenseEvent event);

   /** Another controller uses one of this monitor's licences that may not be shared. */
   void conflictDiscovered(LicenseEvent event);

   /** A controller on the network started a test (the memento's licence tells whether a demo). */
   void demoStarted(LicenseEvent event);

   /** A controller on the network reported that a demo test conflicts with its own test. */
   void demoConflictDiscovered(LicenseEvent event);
}
