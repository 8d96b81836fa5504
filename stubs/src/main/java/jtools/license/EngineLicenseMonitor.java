/*
 * Stand-in for jtools.license.EngineLicenseMonitor from the maker's licence library, which is not
 * served by any registry: the monitor of a remote load engine or server monitoring agent. It
 * announces the program's memento (kind, RMI port) so controllers on the network can find it, and
 * announces it again when a controller starts.
 */
package jtools.license;

import java.util.Collections;

public class EngineLicenseMonitor extends LicenseMonitor
{
   public EngineLicenseMonitor(LicenseMonitorMemento memento)
   {
      addMementos(Collections.singletonList(memento));
   }
}
