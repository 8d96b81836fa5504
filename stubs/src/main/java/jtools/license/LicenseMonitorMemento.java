/*
 * Stand-in for jtools.license.LicenseMonitorMemento from the maker's licence library, which is not
 * served by any registry. What a licence monitor announces about one program on the network: its
 * kind ("CONTROLLER", "ENGINE", "SERVER_AGENT"), address, port and licence (a controller's licence
 * serial, or the kind of an engine or agent), and whether the licence may be in use on several
 * machines. toString() is the form carried in multicast messages; parse() reads it back.
 */
package jtools.license;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class LicenseMonitorMemento
{
   /** A memento for this machine: the address is the local host's. */
   public LicenseMonitorMemento(String name, String port, String license)
   {
      this(name, getLocalAddress(), port, license, false);
   }

   public LicenseMonitorMemento(String name, String address, String port, String license, boolean shared)
   {
      if (name == null || address == null || port == null || license == null)
         throw new NullPointerException();
      _name = name;
      _address = address;
      _port = port;
      _license = license;
      _shared = shared;
   }

   public String getAddress()
   {
      return _address;
   }

   public String getPort()
   {
      return _port;
   }

   public String getLicense()
   {
      return _license;
   }

   /** True for a licence that may be in use on several machines at once (site, demo). */
   public boolean isShared()
   {
      return _shared;
   }

   public boolean isController()
   {
      return CONTROLLER.equals(_name);
   }

   public boolean isEngine()
   {
      return ENGINE.equals(_name);
   }

   public boolean isServerMonitorAgent()
   {
      return SERVER_AGENT.equals(_name);
   }

   /** The same memento, seen at another address (the one a message actually came from). */
   public LicenseMonitorMemento withAddress(String address)
   {
      return new LicenseMonitorMemento(_name, address, _port, _license, _shared);
   }

   public String toString()
   {
      return _name + SEPARATOR + _address + SEPARATOR + _port + SEPARATOR + _license + SEPARATOR + _shared;
   }

   /** Reads the form written by toString(); returns null if text is not a memento. */
   public static LicenseMonitorMemento parse(String text)
   {
      String[] parts = text.split("\\" + SEPARATOR, -1);
      if (parts.length != 5)
         return null;
      return new LicenseMonitorMemento(parts[0], parts[1], parts[2], parts[3], Boolean.parseBoolean(parts[4]));
   }

   public boolean equals(Object o)
   {
      return o instanceof LicenseMonitorMemento && toString().equals(o.toString());
   }

   public int hashCode()
   {
      return toString().hashCode();
   }

   private static String getLocalAddress()
   {
      try
      {
         return InetAddress.getLocalHost().getHostAddress();
      }
      catch (UnknownHostException e)
      {
         return "localhost";
      }
   }

   public static final String CONTROLLER = "CONTROLLER";
   public static final String ENGINE = "ENGINE";
   public static final String SERVER_AGENT = "SERVER_AGENT";

   private static final char SEPARATOR = '|';

   private final String _name;
   private final String _address;
   private final String _port;
   private final String _license;
   private final boolean _shared;
}
