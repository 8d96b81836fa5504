/*
 * Keeps one license UUID per user and tells whether a privilege set was activated under a
 * different one. On Windows the UUID is a string value under a per-user registry key, whose path
 * is built from a fixed GUID byte array; on other systems it comes from the usage-logging manager.
 * A missing registry value is replaced by a fresh random UUID, and wipeId forces a new one. The
 * cached value is read and reset only inside class-level synchronized methods.
 */
package com.dalvinia.privilege;

import com.aldelix.trainer.server.SystemFactory;
import com.aldelix.trainer.server.XPSystem;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.util.usage.UsageLoggingManager;
import com.dalvinia.windows.registry.RegistryKey;
import com.dalvinia.windows.registry.RegistryRoot;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.NoSuchElementException;
import java.util.UUID;

public abstract class UserIdentifier
{
  /**
   * Looks the id up once and caches it, so later calls skip the registry or usage-manager lookup
   * until wipeId runs.
   */
  public static synchronized UUID getUserLicenseId() throws IdentifierLookupException
  {
    if(_user_id == null)
      _user_id = lookupUserLicenseId();
    return _user_id;
  }
  
  public static synchronized UUID wipeId() throws IdentifierLookupException
  {
    // Clearing first means that if the replacement throws, the next getUserLicenseId call does a
    // fresh lookup instead of returning the old id.
    _user_id = null; 
    
    if(SystemFactory.getInstance().getSystem().isWindows())
      _user_id = wipeWindowsId();
    else
      _user_id = UUID.fromString(UsageLoggingManager.getInstance().resetIID());
    
    return _user_id;
  }
  
  public static boolean isActivatedOnDifferentWorkstation(PrivilegeSet privilege_set) throws IdentifierLookupException
  { 
    UUID id = privilege_set.getUserIdentifier();
    
    // False when the privilege set carries no id; otherwise true only when it differs from this
    // user's id, which this call may have to look up first.
    return id != null && ! getUserLicenseId().equals(id);
  }
  
  private static UUID lookupUserLicenseId() throws IdentifierLookupException
  {
    if(SystemFactory.getInstance().getSystem().isWindows())
      return getWindowsUserLicenseId();
    else
      return UUID.fromString(UsageLoggingManager.getInstance().getIID());
  }
  
  private static UUID getWindowsUserLicenseId() throws IdentifierLookupException
  {
    RegistryKey key = null;
    try
    {
      key = createWindowsKeyAccess();
      try
      {
        // A missing value gets a newly generated id, but a stored value that is not a UUID string
        // is reported as a lookup failure rather than overwritten.
        return UUID.fromString(key.getStringValue(ID_VALUE_NAME));
      }
      catch(NoSuchElementException e)
      {
        return createReplacementWindowsId(key);
      }
      catch(IllegalArgumentException e)
      {
        throw new IdentifierLookupException(e);
      }
      finally
      {
        // Closes the key after the read or the replacement write, even when either one throws.
        key.close();
      }
    }
    catch(IOException e)
    {
      throw new IdentifierLookupException(e);
    }
  }
  
  private static RegistryKey createWindowsKeyAccess() throws IOException
  {
    String identifier_key_name = getWindowsIdentifierKeyName();
    RegistryKey root_key = RegistryRoot.openRegistryCurrentUser(4 | REG_ACCESS_MASK);
    RegistryKey identifier_key = null;
    try
    {
      identifier_key = root_key.createAndGetSubKey(identifier_key_name, false, 7 | REG_ACCESS_MASK);
    }
    finally
    {
      // The root handle is only needed to open the subkey, so it is closed whether or not that
      // open succeeds.
      root_key.close();
    }
   
    try
    {
      RegistryKey id_value = identifier_key.createAndGetSubKey("DefaultIcon", false, 1 | REG_ACCESS_MASK);
      id_value.close();
    }
    catch(IOException e)
    {
      // Failing to create this subkey is only logged, and the identifier key is still returned.
      logException("createWindowsKeyAccess() - error creating DefaultIcon field", e);
    }
    
    return identifier_key;
  }
  
  private static UUID wipeWindowsId() throws IdentifierLookupException
  {
    RegistryKey key = null;
    try
    {
      key = createWindowsKeyAccess();
      try
      {
        return createReplacementWindowsId(key);
      }
      finally
      {
        key.close();
      }
    }
    catch(IOException e)
    {
      throw new IdentifierLookupException(e);
    }    
  }
  
  private static UUID createReplacementWindowsId(RegistryKey key) throws IOException
  {
    UUID new_id = UUID.randomUUID();
    // Only a failed write propagates; a failed flush is logged and the new id is still returned.
    key.setStringValue(ID_VALUE_NAME, new_id.toString());
    try
    {
      key.flush();
    }
    catch(IOException e)
    {
      logException("createWindowsId - error flushing updated id to registry", e);
    }
    
    return new_id;
  }
  
  private static String getWindowsIdentifierKeyName()
  {
    // Capacity 61 is the 23-character path prefix plus 38 characters for a braced 32-digit GUID
    // with four dashes.
    StringBuilder key_name = new StringBuilder(61);
    key_name.append("Software\\Classes\\CLSID\\");
    appendGuid(key_name, WIN_ID);   
    return key_name.toString();
  }
  
  // writes data as upper-case hex, zero-padded to two digits per byte
  private static void writeHex(StringBuilder sb, int data, int bytes)
  {
    String hex = Integer.toHexString(data).toUpperCase();
    // Two hex digits per byte: data 0x1F with bytes 2 gives "1F" with 4 - 2 = 2 zeros prepended,
    // so "001F".
    int number_to_prepend = (bytes << 1) - hex.length();
    while(number_to_prepend --> 0)
      sb.append('0'); 
    sb.append(hex); 
  }
  
  private static void appendGuid(StringBuilder sb, byte[] guid)
  {
    ByteBuffer bb = ByteBuffer.wrap(guid);
    // The first 4 bytes print as a little-endian int, the next 6 as three little-endian shorts,
    // and the last 6 bytes in order; for example, leading bytes 01 02 03 04 print as "04030201".
    bb.order(ByteOrder.LITTLE_ENDIAN);
    sb.append('{');
    
    writeHex(sb, bb.getInt(), 4);
    
    for(int i = 3; i > 0; i--)
    {
      sb.append('-');
      // The mask keeps negative shorts to four hex digits instead of eight.
      writeHex(sb, bb.getShort() & 0xffff, 2);
    }
       
    sb.append('-');
    
    while(bb.hasRemaining())
      writeHex(sb, bb.get() & 0xff, 1);
    
    sb.append('}');
  }
  
  private static void logException(String msg, Exception e)
  {
    // Without the detail flag only the message is logged.
    if(!DEBUG_DETAIL)
      e = null; 
    Debug.log.out(msg, e); 
  }
  
  private static byte[] WIN_ID = new byte[]{-85, 125, 94, 31, -85, -82, 72, 78, 44, -121, 101, 66, -35, 82, 39, -73};
  private static final String ID_VALUE_NAME = "ActiveId";
  /**
   * Null until the first lookup, and again after wipeId clears it.
   */
  private static UUID _user_id = null; 
  private static int REG_ACCESS_MASK;
  /**
   * Set once at class load and combined with every registry access value passed in this class.
   */
  static
  {
    if(SystemFactory.getInstance().getSystem() instanceof XPSystem)
      REG_ACCESS_MASK = 512;
    else
      REG_ACCESS_MASK = 0;
  }
  
  public static boolean DEBUG_DETAIL = DebugProperties.getDebugState("UserIdentifier.detail_exceptions");
}
