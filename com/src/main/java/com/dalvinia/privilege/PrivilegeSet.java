package com.dalvinia.privilege;

import com.dalvinia.filing.SimpleFilePath;
import com.dalvinia.util.Version;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The privileges one licence grants, read from the licence's properties (which
 * PrivilegeManager.readProperties() yields once the licence is verified), and the licence's state
 * in this installation: the file it is stored in, whether it was disabled and how its validation
 * went.
 * <p/>
 * Licence properties:
 * <ul>
 * <li>serial: the licence's serial number (required)</li>
 * <li>version, minversion: the highest and lowest licence version (CurrentLicenseVersion) it applies
 * to; minversion defaults to 0</li>
 * <li>expiration: the day it ends (yyyy-MM-dd), none for a permanent licence</li>
 * <li>support, support.expiration: its SupportForm and the day that support ends</li>
 * <li>site, demo, subscription: true for such licences</li>
 * <li>activation: true if the licence must be bound to a workstation; activated.id,
 * activated.user, activated.host name the workstation it is bound to</li>
 * <li>privilege.NAME: a privilege, its value the qualifiers as "name=value;name=value"</li>
 * </ul>
 */
public class PrivilegeSet implements Serializable
{
   /**
    * @throws ParseException if a required property is missing or a property is malformed
    */
   public PrivilegeSet(Properties props) throws ParseException
   {
      _serial = props.getProperty("serial");
      if (_serial == null || _serial.length() == 0)
         throw new ParseException("licence has no serial", 0);
      // A missing version comes back as -1, and a negative value is refused the same way, so a set
      // always has a version of 0 or more.
      _version = parseInt(props, "version", -1);
      if (_version < 0)
         throw new ParseException("licence has no version", 0);
      // Without minversion the licence applies to every version up to its own.
      _minimum_version = parseInt(props, "minversion", 0);
      _expiration = parseDate(props, "expiration");
      // Read separately from "support"; a support form without support.expiration never ends.
      _support_expiration = parseDate(props, "support.expiration");
      String support = props.getProperty("support");
      try
      {
         // No "support" property means COMMUNITY; otherwise the value must match a constant name
         // exactly, with case and spacing as in the enum.
         _support_form = support == null ? SupportForm.COMMUNITY : SupportForm.valueOf(support);
      }
      catch (IllegalArgumentException e)
      {
         throw new ParseException("unknown support form " + support, 0);
      }
      // Boolean.parseBoolean gives false for a missing value and for anything but "true" in any
      // case, so these flags default to false.
      _site = Boolean.parseBoolean(props.getProperty("site"));
      _demo = Boolean.parseBoolean(props.getProperty("demo"));
      _subscription = Boolean.parseBoolean(props.getProperty("subscription"));
      _needs_activation = Boolean.parseBoolean(props.getProperty("activation"));
      String id = props.getProperty("activated.id");
      try
      {
         // A missing activated.id leaves the licence unbound; a present one must be in UUID form.
         _user_identifier = id == null ? null : UUID.fromString(id);
      }
      catch (IllegalArgumentException e)
      {
         throw new ParseException("malformed activation identifier " + id, 0);
      }
      _activated_user = props.getProperty("activated.user");
      _activated_host = props.getProperty("activated.host");

      // A sorted copy of the names, so privileges are read in name order; stringPropertyNames also
      // includes keys from the properties' defaults.
      for (String key : new TreeSet<String>(props.stringPropertyNames()))
      {
         if (!key.startsWith(PRIVILEGE_PREFIX))
            continue;
         String name = key.substring(PRIVILEGE_PREFIX.length());
         Map<String, String> qualifiers = new LinkedHashMap<String, String>();
         // e.g. "users=10; hosts=2" gives users=10 and hosts=2; empty items, as in "users=10;;",
         // are skipped.
         for (String qualifier : props.getProperty(key).split(";"))
         {
            qualifier = qualifier.trim();
            if (qualifier.length() == 0)
               continue;
            int eq = qualifier.indexOf('=');
            // Refuses an item without '=' and one that starts with '='. An empty value ("users=")
            // is kept, and a later item with the same name replaces an earlier one.
            if (eq <= 0)
               throw new ParseException("malformed qualifier of " + name + ": " + qualifier, 0);
            qualifiers.put(qualifier.substring(0, eq).trim(), qualifier.substring(eq + 1).trim());
         }
         // Every privilege carries the licence's version range and reads its enabled, expired and
         // deactivated state from this set.
         _privileges.put(name, new Privilege(this, name, _version, _minimum_version, qualifiers));
      }
   }

   /**
    * Reads the licence stored in the file.
    *
    * @throws IOException if the file can not be read or the licence is not accepted
    */
   public static PrivilegeSet fromLicenseFile(SimpleFilePath path)
      throws IOException, ClassNotFoundException, ParseException
   {
      Properties props = PrivilegeManager.readProperties(new FileInputStream(path.getFile()));
      PrivilegeSet result = new PrivilegeSet(props);
      // The source is set only once the properties parsed, so a refused file leaves no set behind.
      result.setSource(path);
      return result;
   }

   private static int parseInt(Properties props, String key, int default_value) throws ParseException
   {
      String value = props.getProperty(key);
      if (value == null)
         return default_value;
      try
      {
         return Integer.parseInt(value.trim());
      }
      catch (NumberFormatException e)
      {
         throw new ParseException("malformed " + key + ": " + value, 0);
      }
   }

   private static Date parseDate(Properties props, String key) throws ParseException
   {
      String value = props.getProperty(key);
      if (value == null)
         return null;
      // SimpleDateFormat keeps state while parsing, so a new one is made for each call.
      SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
      // Non-lenient, so an out-of-range day such as a 30th of February is refused instead of
      // rolling over into the next month.
      format.setLenient(false);
      return format.parse(value.trim());
   }

   public String getSerial()
   {
      return _serial;
   }

   public int getVersion()
   {
      return _version;
   }

   /**
    * @return the privilege of that name, null if the licence does not grant it
    */
   public Privilege getPrivilege(String name)
   {
      return _privileges.get(name);
   }

   /** @return when the licence ends, null for a permanent licence */
   public Date getExpiration()
   {
      return _expiration;
   }

   public boolean isExpired()
   {
      // The parsed date is midnight at the start of that day in the default time zone, so the
      // licence counts as expired from the start of its expiration day.
      return _expiration != null && _expiration.getTime() < System.currentTimeMillis();
   }

   /** True if the licence is for an older version of the software than this one. */
   public boolean isObsolete()
   {
      return _version < CurrentLicenseVersion.get();
   }

   /** True if the licence is only for newer versions of the software than this one. */
   public boolean isFutureRestricted()
   {
      return _minimum_version > CurrentLicenseVersion.get();
   }

   public boolean isSite()
   {
      return _site;
   }

   public boolean isDemo()
   {
      return _demo;
   }

   public boolean isSubscription()
   {
      return _subscription;
   }

   /** True if the licence must be bound (activated) to a workstation before it can be used. */
   public boolean needsActivation()
   {
      return _needs_activation;
   }

   /** True if the licence needs activation and is not bound to a workstation. */
   public boolean isDeactivated()
   {
      // A licence that does not need activation is never deactivated, whatever activated.* holds.
      return _needs_activation && _user_identifier == null;
   }

   /** @return the identifier of the workstation the licence is bound to, null if none */
   public UUID getUserIdentifier()
   {
      return _user_identifier;
   }

   public String getActivatedUserName()
   {
      return _activated_user;
   }

   public String getActivatedHostName()
   {
      return _activated_host;
   }

   public Date getSupportExpiration()
   {
      return _support_expiration;
   }

   /**
    * The support the licence gives now; support that has ended is COMMUNITY.
    */
   public SupportStatus<SupportForm> getSupportStatus()
   {
      SupportForm form = _support_form;
      // The same day rule as isExpired: support counts as ended from the start of its expiration
      // day.
      if (_support_expiration != null && _support_expiration.getTime() < System.currentTimeMillis())
         form = SupportForm.COMMUNITY;
      return new SupportStatus<SupportForm>(form, _serial, _support_expiration);
   }

   /** @return the file the licence is stored in, null if it is not stored */
   public SimpleFilePath getSource()
   {
      return _source;
   }

   public void setSource(SimpleFilePath source)
   {
      _source = source;
      // Setting a source again makes the set count as installed, even after destroy().
      _destroyed = false;
   }

   /** True while the licence is stored in its file. */
   public boolean isInstalled()
   {
      return _source != null && !_destroyed;
   }

   public synchronized boolean isEnabled()
   {
      return !_disabled;
   }

   /** Disables the licence for the rest of the session. */
   public synchronized void disable(String reason)
   {
      _disabled = true;
      _disabled_reason = reason;
   }

   /**
    * Disables the licence and deletes its file.
    */
   public synchronized void destroy(String reason)
   {
      disable(reason);
      // The file is deleted only while the set counts as installed; _destroyed is set below
      // whether or not a file was there.
      if (_source != null && !_destroyed)
      {
         File file = _source.getFile();
         if (file.exists())
            file.delete();
      }
      _destroyed = true;
   }

   public synchronized ValidationStatus getValidationStatus()
   {
      return _validation_status;
   }

   /**
    * Records that another controller was found using this licence.
    */
   public synchronized void notifyConflictDetected()
   {
      _conflict_detected_at = new Date();
   }

   /**
    * A description of the licence, one item a line.
    */
   public String getLongSummary()
   {
      StringBuilder sb = new StringBuilder();
      sb.append("serial: ").append(_serial).append('\n');
      sb.append("version: ").append(Version.fromFixedPrecisionInteger(_version)).append('\n');
      if (_expiration != null)
         sb.append("expires: ").append(new SimpleDateFormat(DATE_FORMAT).format(_expiration)).append('\n');
      sb.append("support: ").append(getSupportStatus()).append('\n');
      if (_site)
         sb.append("site licence\n");
      if (_demo)
         sb.append("demo licence\n");
      if (_subscription)
         sb.append("subscription\n");
      if (_needs_activation)
         sb.append(isDeactivated() ? "not activated\n" : "activated for " + _activated_user + " on " + _activated_host + '\n');
      if (!isEnabled())
         sb.append("disabled: ").append(_disabled_reason).append('\n');
      sb.append("privileges: ").append(_privileges.values());
      return sb.toString();
   }

   public String toString()
   {
      return _serial;
   }

   /**
    * Keys that verify licences (PrivilegeManager.readProperties()). This build holds none, so no
    * licence is accepted.
    */
   static final byte[] _pk = null;
   static final byte[] _ek = null;

   private static final String PRIVILEGE_PREFIX = "privilege.";
   private static final String DATE_FORMAT = "yyyy-MM-dd";

   private final String _serial;
   private final int _version;
   private final int _minimum_version;
   private final Date _expiration;
   private final Date _support_expiration;
   private final SupportForm _support_form;
   private final boolean _site;
   private final boolean _demo;
   private final boolean _subscription;
   private final boolean _needs_activation;
   private final UUID _user_identifier;
   private final String _activated_user;
   private final String _activated_host;
   private final Map<String, Privilege> _privileges = new TreeMap<String, Privilege>();

   private SimpleFilePath _source = null;
   private boolean _destroyed = false;
   private boolean _disabled = false;
   private String _disabled_reason = null;
   private ValidationStatus _validation_status = ValidationStatus.UNKNOWN;
   private Date _conflict_detected_at = null;

   private static final long serialVersionUID = 1L;
}
