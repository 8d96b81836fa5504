/*
 * Wraps a byte image of a RAS phonebook entry and reads selected fields from it at fixed offsets.
 * The static block builds the layout: each member takes the next slot from one StructBuilder in
 * declaration order, and string sizes come from native size methods. Every offset therefore
 * depends on the order of the statements in that block. Instances wrap a byte array in native byte
 * order, and each getter reads through the shared member descriptors. The static block calling
 * WindowsServices.winInit comes first, so native initialization runs before the layout block calls
 * the native size methods.
 */
package com.dalvinia.windows.ras;

import com.aldelix.win32.WindowsServices;
import com.dalvinia.windows.util.IntMember;
import com.dalvinia.windows.util.StructBuilder;
import com.dalvinia.windows.util.SzUnicodeMember;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class RasEntry {

  /**
   * Raw entry bytes that every member descriptor reads at its own offset; a read past the end of
   * the array fails.
   */
  private final ByteBuffer _ras_struct;

  static {
    // Java runs static initializers in textual order, so this block runs before the layout block
    // below, which calls native methods.
    WindowsServices.winInit();
  }

  private RasEntry( byte[] data ) {
    // Native byte order makes integer members decode as the platform wrote them. The array is
    // wrapped, not copied, so later changes to it show through the getters.
    _ras_struct = ByteBuffer.wrap( data ).order( ByteOrder.nativeOrder() );
  }

  private static final IntMember SIZE;
  private static final IntMember OPTIONS;
  private static final IntMember COUNTRY_ID;
  private static final IntMember COUNTRY_CODE;
  private static final SzUnicodeMember AREA_CODE;
  private static final SzUnicodeMember LOCAL_PHONE_NUMBER;
  private static final IntMember ALTERNATE_OFFSET;
  private static final RasIpMember IPADDR;
  private static final RasIpMember IPADDRDNS;
  private static final RasIpMember IPADDRDNSALT;
  private static final RasIpMember IPADDRWINS;
  private static final RasIpMember IPADDRWINSALT;
  private static final IntMember FRAME_SIZE;
  private static final IntMember NET_PROTOCOLS;
  private static final IntMember FRAMING_PROTOCOL;
  private static final SzUnicodeMember SCRIPT;
  private static final SzUnicodeMember AUTODIAL_DLL;
  private static final SzUnicodeMember AUTODIAL_FUNC;
  private static final SzUnicodeMember DEVICE_TYPE;
  private static final SzUnicodeMember DEVICE_NAME;
  private static final SzUnicodeMember X25_PAD_TYPE;
  private static final SzUnicodeMember X25_ADDRESS;
  private static final SzUnicodeMember X25_FACILITIES;
  private static final SzUnicodeMember X25_USER_DATA;

  private static final IntMember SUB_ENTRIES;
  private static final IntMember DIAL_MODE;
  private static final IntMember DIAL_EXTRA_PERCENT;
  private static final IntMember DIAL_EXTRA_SAMPLE_SECONDS;
  private static final IntMember HANG_UP_EXTRA_PERCENT;
  private static final IntMember HANG_UP_EXTRA_SAMPLE_SECONDS;
  private static final IntMember IDLE_DISCONNECT_SECONDS;
  private static final IntMember TYPE;
  private static final IntMember ENCRYPTION_TYPE;

  static {
    // Each member constructor takes the next slot from this builder. Inserting, removing or
    // reordering any statement here shifts the offsets of all later members.
    final StructBuilder builder = new StructBuilder();
    SIZE = new IntMember( builder );
    OPTIONS = new IntMember( builder );
    COUNTRY_ID = new IntMember( builder );
    COUNTRY_CODE = new IntMember( builder );
    // The +1 adds one slot beyond the native maximum; for example, if RAS_MaxAreaCode returned 10,
    // AREA_CODE would get size 11.
    AREA_CODE = new SzUnicodeMember( builder, RAS_MaxAreaCode() + 1 );
    LOCAL_PHONE_NUMBER = new SzUnicodeMember( builder, RAS_MaxPhoneNumber() + 1 );
    ALTERNATE_OFFSET = new IntMember( builder );
    IPADDR = new RasIpMember( builder );
    IPADDRDNS = new RasIpMember( builder );
    IPADDRDNSALT = new RasIpMember( builder );
    IPADDRWINS = new RasIpMember( builder );
    IPADDRWINSALT = new RasIpMember( builder );
    FRAME_SIZE = new IntMember( builder );
    NET_PROTOCOLS = new IntMember( builder );
    FRAMING_PROTOCOL = new IntMember( builder );
    // The path-sized strings use MAX_PATH as returned, with no +1, unlike the RAS_Max sizes.
    SCRIPT = new SzUnicodeMember( builder, MAX_PATH() );
    AUTODIAL_DLL = new SzUnicodeMember( builder, MAX_PATH() );
    AUTODIAL_FUNC = new SzUnicodeMember( builder, MAX_PATH() );
    DEVICE_TYPE = new SzUnicodeMember( builder, RAS_MaxDeviceType() + 1 );
    DEVICE_NAME = new SzUnicodeMember( builder, RAS_MaxDeviceName() + 1 );
    X25_PAD_TYPE = new SzUnicodeMember( builder, RAS_MaxPadType() + 1 );
    X25_ADDRESS = new SzUnicodeMember( builder, RAS_MaxX25Address() + 1 );
    X25_FACILITIES = new SzUnicodeMember( builder, RAS_MaxFacilities() + 1 );
    X25_USER_DATA = new SzUnicodeMember( builder, RAS_MaxUserData() + 1 );
    // Unused members, only reserved for the layout
    new IntMember( builder );
    new IntMember( builder );
    new IntMember( builder );

    // SUB_ENTRIES starts after the three reserved slots, so removing them would shift this offset
    // and every one after it.
    SUB_ENTRIES = new IntMember( builder );
    DIAL_MODE = new IntMember( builder );
    DIAL_EXTRA_PERCENT = new IntMember( builder );
    DIAL_EXTRA_SAMPLE_SECONDS = new IntMember( builder );
    HANG_UP_EXTRA_PERCENT = new IntMember( builder );
    HANG_UP_EXTRA_SAMPLE_SECONDS = new IntMember( builder );
    IDLE_DISCONNECT_SECONDS = new IntMember( builder );
    TYPE = new IntMember( builder );
    ENCRYPTION_TYPE = new IntMember( builder );
  }

  // <editor-fold defaultstate="collapsed" desc="RASEO">
  //==================================================================================================================
  // Entry-related field options

  public static final int RASEO_UseCountryAndAreaCodes   = 0x00 | 0x0001;
  /**
   * Each option is a single bit, so several can be combined in one options word. Test a bit with a
   * mask, as in (options & RASEO_RemoteDefaultGateway) == RASEO_RemoteDefaultGateway; the 0x00 |
   * part does not change any value.
   */
  public static final int RASEO_SpecificIpAddr           = 0x00 | 0x0002;
  public static final int RASEO_SpecificNameServers      = 0x00 | 0x0004;
  public static final int RASEO_IpHeaderCompression      = 0x00 | 0x0008;
  public static final int RASEO_RemoteDefaultGateway     = 0x00 | 0x0010;
  public static final int RASEO_DisableLcpExtensions     = 0x00 | 0x0020;
  public static final int RASEO_TerminalBeforeDial       = 0x00 | 0x0040;
  public static final int RASEO_TerminalAfterDial        = 0x00 | 0x0080;
  public static final int RASEO_ModemLights              = 0x00 | 0x0100;
  public static final int RASEO_SwCompression            = 0x00 | 0x0200;
  public static final int RASEO_RequireEncryptedPw       = 0x00 | 0x0400;
  public static final int RASEO_RequireMsEncryptedPw     = 0x00 | 0x0800;
  public static final int RASEO_RequireDataEncryption    = 0x00 | 0x1000;
  public static final int RASEO_NetworkLogon             = 0x00 | 0x2000;
  public static final int RASEO_UseLogonCredentials      = 0x00 | 0x4000;
  public static final int RASEO_PromoteAlternates        = 0x00 | 0x8000;
  //==================================================================================================================
  // </editor-fold>
  // <editor-fold defaultstate="collapsed" desc="RASET">

  public static final int RASET_Phone      = 1;
  /**
   * The RASET values are whole numbers compared for equality with getType, not bit flags.
   * RasSupport treats only RASET_Vpn (2) as a VPN.
   */
  public static final int RASET_Vpn        = 2;
  public static final int RASET_Direct     = 3;
  public static final int RASET_Internet   = 4;
  public static final int RASET_Broadband  = 5;

  // </editor-fold>

  public int getOptions() {
    // Reads the options bit field at the OPTIONS offset; test bits against the RASEO constants.
    return OPTIONS.readInt( _ras_struct );
  }

  public String getDeviceType() {
    return DEVICE_TYPE.read( _ras_struct ).toString();
  }

  public String getDeviceName() {
    return DEVICE_NAME.read( _ras_struct ).toString();
  }

  public int getType() {
    // Returns the raw entry type; compare it with the RASET constants.
    return TYPE.readInt( _ras_struct );
  }


  /**
   * These native methods supply the buffer sizes for the layout block and are called only during
   * class initialization.
   */
  private native static int MAX_PATH();
  private native static int RAS_MaxAreaCode();
  private native static int RAS_MaxPhoneNumber();
  private native static int RAS_MaxDeviceType();
  private native static int RAS_MaxDeviceName();
  private native static int RAS_MaxPadType();
  private native static int RAS_MaxX25Address();
  private native static int RAS_MaxFacilities();
  private native static int RAS_MaxUserData();

}
