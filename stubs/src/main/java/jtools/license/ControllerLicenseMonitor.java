/*
 * Stand-in for jtools.license.ControllerLicenseMonitor from the maker's licence library, which is
 * not served by any registry: the controller's one licence monitor. It announces the controller's
 * licences (PrivilegeManager.announce) and reports engines, server agents, tests and conflicts seen
 * on the network.
 */
package jtools.license;

public class ControllerLicenseMonitor extends LicenseMonitor
{
   private ControllerLicenseMonitor()
   {
   }

   public static synchronized ControllerLicenseMonitor getInstance()
   {
      if (_instance == null)
         _instance = new ControllerLicenseMonitor();
      return _instance;
   }

   private static ControllerLicenseMonitor _instance = null;
}
