/*
 * Stand-in for jtools.license.LicenseEvent from the maker's licence library, which is not served by
 * any registry: a message a licence monitor received, with the memento it carried.
 */
package jtools.license;

import java.util.EventObject;

public class LicenseEvent extends EventObject
{
   public LicenseEvent(LicenseMonitor source, LicenseMonitorMemento memento)
   {
      super(source);
      _memento = memento;
   }

   public LicenseMonitorMemento getMemento()
   {
      return _memento;
   }

   private final transient LicenseMonitorMemento _memento;

   private static final long serialVersionUID = 1L;
}
