/*
 * Lists Windows RAS phonebook entries and active connections through native methods and adapts
 * them to the RemoteNetworkConfigurationLookup interface. The public File overloads pass a
 * phonebook's absolute path, or null, to the native String forms. The lookup resolves each active
 * connection to its entry properties and builds a RemoteNetworkDescription from the name, device
 * and option bits. Proxy settings come from WindowsProxySettings.
 */
package com.dalvinia.windows.ras;

import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.browser.WindowsProxySettings;
import com.aldelix.trainer.server.WindowsSystem;
import com.dalvinia.net.http.proxy.RemoteNetworkConfigurationLookup;
import com.dalvinia.net.http.proxy.RemoteNetworkDescription;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RasSupport {

  public RasEntryName[] getDefaultEntryNames()
    throws IOException
  {
    // Passes a null phonebook path to the native lookup, as getEntryNames also does for a null
    // File.
    return getEntryNamesByPath( (String) null );
  }

  public RasEntryName[] getEntryNames( File phone_book )
    throws IOException
  {
    return getEntryNamesByPath( ( null != phone_book ) ? phone_book.getAbsolutePath() : null );
  }

  private native static RasEntryName[] getEntryNamesByPath( String phone_book )
    throws IOException;

  public native RasConnection[] getActiveConnections()
    throws IOException;

  public RasEntry getEntryProperties( File phone_book, String entry )
    throws IOException
  {
    return getEntryProperties( ( null != phone_book ) ? phone_book.getAbsolutePath() : null, entry );
  }

  private native static RasEntry getEntryProperties( String phone_book, String entry )
    throws IOException;

  public RasSupport( WindowsSystem system ) {
  }

// <editor-fold defaultstate="collapsed" desc="RemoteNetworkLookup">
  private final RemoteNetworkConfigurationLookup NETWORK_LOOKUP = new RemoteNetworkConfigurationLookup() {
    @Override
    public RemoteNetworkDescription getNetworkDescription( String entry_name )
      throws IOException
    {
      // The (File) cast picks the public overload, which turns the null into a null path; a bare
      // null would be ambiguous between the two overloads.
      final RasEntry entry = getEntryProperties( (File) null, entry_name );
      return toDescription( entry_name, entry );
    }

    @Override
    public List<RemoteNetworkDescription> getActiveNetworks()
      throws IOException
    {
      final RasConnection[] active = getActiveConnections();
      // Each connection costs one more native lookup of its entry properties. An IOException from
      // any one of them aborts the whole list.
      final List<RemoteNetworkDescription> activeLst = new ArrayList( active.length );
      for( RasConnection desc : active ) {
        activeLst.add( toDescription( desc ) );
      }
      return activeLst;
    }

    private RemoteNetworkDescription toDescription( RasConnection conn )
      throws IOException
    {
      final String entry_name = conn.getEntryName();
      // Looks the entry up in the connection's own phonebook; a null phonebook passes through as
      // null.
      final RasEntry props = getEntryProperties( conn.getPhonebook(), entry_name );
      return toDescription( entry_name, props );
    }

    private RemoteNetworkDescription toDescription( String entry_name, RasEntry props ) {
      // The entry name fills both of the first two arguments. The gateway flag is true only when
      // bit 0x0010 is set, so options 0x0012 give true and 0x0002 give false. The last argument is
      // true only for type RASET_Vpn (2).
      return new RemoteNetworkDescription( entry_name,
                                           entry_name,
                                           props.getDeviceName(),
                                           props.getDeviceType(),
                                           ( props.getOptions() & RasEntry.RASEO_RemoteDefaultGateway ) == RasEntry.RASEO_RemoteDefaultGateway,
                                           ( props.getType() == RasEntry.RASET_Vpn) );
    }

    @Override
    public BrowserProxySettings getProxySettings( String entry )
      throws IOException
    {
      // Reads proxy settings by entry name alone, without the phonebook.
      return WindowsProxySettings.readConnectionSettings( entry );
    }
  };
// </editor-fold>

  public RemoteNetworkConfigurationLookup getNetworkLookup() {
    return NETWORK_LOOKUP;
  }

}
