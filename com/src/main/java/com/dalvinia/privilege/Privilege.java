package com.dalvinia.privilege;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

/**
 * One privilege of a PrivilegeSet: a named feature, the licence versions it applies to and its
 * qualifiers (e.g. "users" for the number of virtual users). Whether it is enabled, expired or
 * deactivated is the state of its set.
 */
public class Privilege implements Serializable
{
   Privilege(PrivilegeSet set, String name, int version, int minimum_version, Map<String, String> qualifiers)
   {
      _set = set;
      _name = name;
      _version = version;
      _minimum_version = minimum_version;
      // Copied into a TreeMap, so later changes to the caller's map do not reach the privilege,
      // and toString lists the qualifiers sorted by name.
      _qualifiers = new TreeMap<String, String>(qualifiers);
   }

   /**
    * The highest licence version (CurrentLicenseVersion) the privilege applies to.
    */
   public int getVersion()
   {
      return _version;
   }

   /**
    * The lowest licence version the privilege applies to.
    */
   public int getMininumVersion()
   {
      return _minimum_version;
   }

   public boolean isEnabled()
   {
      return _set.isEnabled();
   }

   public boolean isExpired()
   {
      return _set.isExpired();
   }

   public boolean isDeactivated()
   {
      return _set.isDeactivated();
   }

   /**
    * True if the privilege may be used by this version of the software: the same conditions as
    * PrivilegeManager.checkPrivilege() for the current licence version.
    */
   public boolean isValid()
   {
      int current = CurrentLicenseVersion.get();
      // The current licence version must lie in the range from minimum version to version, both
      // ends included; e.g. version 5 and minimum 3 accept a current version of 3, 4 or 5.
      return isEnabled() && _version >= current && _minimum_version <= current && !isExpired() && !isDeactivated();
   }

   /**
    * @return the qualifier's value, null if the privilege has none of that name
    */
   public String getQualifier(String name)
   {
      return _qualifiers.get(name);
   }

   /**
    * @throws NumberFormatException if the qualifier is missing or not a number
    */
   public int getQualifierInt(String name)
   {
      return Integer.parseInt(getQualifier(name));
   }

   public String toString()
   {
      StringBuilder sb = new StringBuilder(_name);
      // A privilege without qualifiers prints as its bare name.
      if (!_qualifiers.isEmpty())
         sb.append(' ').append(_qualifiers);
      return sb.toString();
   }

   private final PrivilegeSet _set;
   private final String _name;
   private final int _version;
   private final int _minimum_version;
   private final TreeMap<String, String> _qualifiers;

   private static final long serialVersionUID = 1L;
}
