/*
 * Holds integer constants for internet option numbers, the flag and enumeration values that go
 * with some options, and error codes, and maps an option number back to its name. InternetHandle
 * passes INTERNET_OPTION_ values as option ids to its native get and set methods. lookupOptionName
 * asks ClassUtils.findConstant for a name starting with INTERNET_OPTION_ whose value matches. The
 * groups reuse the same numbers, so a number alone does not identify a constant unless its group
 * is known.
 */
package com.dalvinia.windows.inet;

import com.dalvinia.util.ClassUtils;

/**
 * Being abstract, the class cannot be created with new; all use goes through its static members.
 */
@SuppressWarnings("unused") //ignore all unused warnings from this file
public abstract class WinInetOptions
{
	/**
	 * Option ids are listed roughly by name, not by value. They range from 1 (CALLBACK) to 102
	 * (IDN), and some numbers in that range, such as 10 or 14, belong to no INTERNET_OPTION_
	 * constant.
	 */
	public static final int INTERNET_OPTION_ALTER_IDENTITY = (80);

	public static final int INTERNET_OPTION_ASYNC = (30);

	public static final int INTERNET_OPTION_ASYNC_ID = (15);

	public static final int INTERNET_OPTION_ASYNC_PRIORITY = (16);

	public static final int INTERNET_OPTION_BYPASS_EDITED_ENTRY = (64);

	public static final int INTERNET_OPTION_CACHE_STREAM_HANDLE = (27);

	public static final int INTERNET_OPTION_CACHE_TIMESTAMPS = (69);

	/**
	 * The value 1 is also used by INTERNET_HANDLE_TYPE_INTERNET and INTERNET_REQFLAG_FROM_CACHE,
	 * whose names lack the INTERNET_OPTION_ prefix that lookupOptionName passes.
	 */
	public static final int INTERNET_OPTION_CALLBACK = (1);

	public static final int INTERNET_OPTION_CALLBACK_FILTER = (54);

	public static final int INTERNET_OPTION_CLIENT_CERT_CONTEXT = (84);

	public static final int INTERNET_OPTION_CODEPAGE = (68);

	public static final int INTERNET_OPTION_CODEPAGE_PATH = (100);

	public static final int INTERNET_OPTION_CODEPAGE_EXTRA = (101);

	public static final int INTERNET_OPTION_CONNECT_BACKOFF = (4);

	/**
	 * InternetHandle.getConnectRetries reads this option through getIntOption.
	 */
	public static final int INTERNET_OPTION_CONNECT_RETRIES = (3);

	public static final int INTERNET_OPTION_CONNECT_TIME = (55);

	public static final int INTERNET_OPTION_CONNECT_TIMEOUT = (2);

	public static final int INTERNET_OPTION_CONNECTED_STATE = (50);

	public static final int INTERNET_OPTION_CONTEXT_VALUE = (45);

	/**
	 * This option shares 6 with INTERNET_OPTION_RECEIVE_TIMEOUT, and CONTROL_SEND_TIMEOUT shares 5
	 * with SEND_TIMEOUT. These two pairs are the only repeated values among INTERNET_OPTION_
	 * names, and for them the name lookupOptionName returns depends on which match
	 * ClassUtils.findConstant takes.
	 */
	public static final int INTERNET_OPTION_CONTROL_RECEIVE_TIMEOUT = (6);

	public static final int INTERNET_OPTION_CONTROL_SEND_TIMEOUT = (5);

	public static final int INTERNET_OPTION_DATA_RECEIVE_TIMEOUT = (8);

	public static final int INTERNET_OPTION_DATA_SEND_TIMEOUT = (7);

	public static final int INTERNET_OPTION_DATAFILE_NAME = (33);

	public static final int INTERNET_OPTION_DATAFILE_EXT = (96);

	public static final int INTERNET_OPTION_DIAGNOSTIC_SOCKET_INFO = (67);

	public static final int INTERNET_OPTION_DIGEST_AUTH_UNLOAD = (76);

	public static final int INTERNET_OPTION_DISABLE_AUTODIAL = (70);

	public static final int INTERNET_OPTION_DISCONNECTED_TIMEOUT = (49);

	public static final int INTERNET_OPTION_END_BROWSER_SESSION = (42);

	/**
	 * The four INTERNET_ERROR_MASK_ values below are the single bits 1, 2, 4 and 8, so they can be
	 * OR-ed together; all four together give 15.
	 */
	public static final int INTERNET_OPTION_ERROR_MASK = (62);

	public static final int INTERNET_ERROR_MASK_COMBINED_SEC_CERT = (2);

	public static final int INTERNET_ERROR_MASK_INSERT_CDROM = (1);

	public static final int INTERNET_ERROR_MASK_LOGIN_FAILURE_DISPLAY_ENTITY_BODY = (8);

	public static final int INTERNET_ERROR_MASK_NEED_MSN_SSPI_PKG = (4);

	public static final int INTERNET_OPTION_EXTENDED_ERROR = (24);

	public static final int INTERNET_OPTION_FROM_CACHE_TIMEOUT = (63);

	/**
	 * The INTERNET_HANDLE_TYPE_ values below count from 1 to 14 and are not bits. For example, 3
	 * is CONNECT_GOPHER, not INTERNET (1) OR-ed with CONNECT_FTP (2), so compare them with ==.
	 */
	public static final int INTERNET_OPTION_HANDLE_TYPE = (9);

	public static final int INTERNET_HANDLE_TYPE_CONNECT_FTP = (2);

	public static final int INTERNET_HANDLE_TYPE_CONNECT_GOPHER = (3);

	public static final int INTERNET_HANDLE_TYPE_CONNECT_HTTP = (4);

	public static final int INTERNET_HANDLE_TYPE_FILE_REQUEST = (14);

	public static final int INTERNET_HANDLE_TYPE_FTP_FILE = (7);

	public static final int INTERNET_HANDLE_TYPE_FTP_FILE_HTML = (8);

	public static final int INTERNET_HANDLE_TYPE_FTP_FIND = (5);

	public static final int INTERNET_HANDLE_TYPE_FTP_FIND_HTML = (6);

	public static final int INTERNET_HANDLE_TYPE_GOPHER_FILE = (11);

	public static final int INTERNET_HANDLE_TYPE_GOPHER_FILE_HTML = (12);

	/**
	 * The value 9 here equals INTERNET_OPTION_HANDLE_TYPE, another case where a bare number needs
	 * its group to be read correctly.
	 */
	public static final int INTERNET_HANDLE_TYPE_GOPHER_FIND = (9);

	public static final int INTERNET_HANDLE_TYPE_GOPHER_FIND_HTML = (10);

	public static final int INTERNET_HANDLE_TYPE_HTTP_REQUEST = (13);

	public static final int INTERNET_HANDLE_TYPE_INTERNET = (1);

	public static final int INTERNET_OPTION_HTTP_DECODING = (65);

	public static final int INTERNET_OPTION_HTTP_VERSION = (59);

	public static final int INTERNET_OPTION_IDENTITY = (78);

	public static final int INTERNET_OPTION_IDLE_STATE = (51);

	public static final int INTERNET_OPTION_IDN = (102);

	public static final int INTERNET_OPTION_IGNORE_OFFLINE = (77);

	public static final int INTERNET_OPTION_KEEP_CONNECTION = (22);

	public static final int INTERNET_OPTION_LISTEN_TIMEOUT = (11);

	/**
	 * InternetHandle.getMaxConnectionsPerServer uses this option only for HttpVersion.V10; every
	 * other version reads MAX_CONNS_PER_SERVER (73).
	 */
	public static final int INTERNET_OPTION_MAX_CONNS_PER_1_0_SERVER = (74);

	public static final int INTERNET_OPTION_MAX_CONNS_PER_SERVER = (73);

	public static final int INTERNET_OPTION_OFFLINE_MODE = (26);

	public static final int INTERNET_OPTION_OFFLINE_SEMANTICS = (52);

	public static final int INTERNET_OPTION_PARENT_HANDLE = (21);

	public static final int INTERNET_OPTION_PASSWORD = (29);

	public static final int INTERNET_OPTION_PER_CONNECTION_OPTION = (75);

	public static final int INTERNET_OPTION_POLICY = (48);

	public static final int INTERNET_OPTION_PROXY = (38);

	public static final int INTERNET_OPTION_PROXY_PASSWORD = (44);

	public static final int INTERNET_OPTION_PROXY_USERNAME = (43);

	public static final int INTERNET_OPTION_READ_BUFFER_SIZE = (12);

	public static final int INTERNET_OPTION_RECEIVE_THROUGHPUT = (57);

	/**
	 * lookupOptionName(6) can match this name or CONTROL_RECEIVE_TIMEOUT.
	 */
	public static final int INTERNET_OPTION_RECEIVE_TIMEOUT = (6);

	public static final int INTERNET_OPTION_REFRESH = (37);

	public static final int INTERNET_OPTION_REMOVE_IDENTITY = (79);

	/**
	 * The INTERNET_REQFLAG_ values below are the bits 1, 2, 4, 8, 16, 64 and 128, OR-ed into one
	 * int. FROM_CACHE with VIA_PROXY gives 5, and (flags & INTERNET_REQFLAG_NET_TIMEOUT) != 0
	 * tests a single bit.
	 */
	public static final int INTERNET_OPTION_REQUEST_FLAGS = (23);

	public static final int INTERNET_REQFLAG_ASYNC = (2);

	public static final int INTERNET_REQFLAG_CACHE_WRITE_DISABLED = (64);

	public static final int INTERNET_REQFLAG_FROM_CACHE = (1);

	public static final int INTERNET_REQFLAG_NET_TIMEOUT = (128);

	public static final int INTERNET_REQFLAG_NO_HEADERS = (8);

	public static final int INTERNET_REQFLAG_PASSIVE = (16);

	public static final int INTERNET_REQFLAG_VIA_PROXY = (4);

	public static final int INTERNET_OPTION_REQUEST_PRIORITY = (58);

	public static final int INTERNET_OPTION_RESET_URLCACHE_SESSION = (60);

	public static final int INTERNET_OPTION_SECONDARY_CACHE_KEY = (53);

	public static final int INTERNET_OPTION_SECURITY_CERTIFICATE = (35);

	public static final int INTERNET_OPTION_SECURITY_CERTIFICATE_STRUCT = (32);

	/**
	 * The SECURITY_FLAG_ values below are bit masks. Test one with (flags & mask) != 0 rather than
	 * ==, since several bits may be set at once.
	 */
	public static final int INTERNET_OPTION_SECURITY_FLAGS = (31);

	/**
	 * The security values are bit flags. Several are aliases: STRENGTH_WEAK, 40BIT and
	 * NORMALBITNESS are all 0x10000000; STRENGTH_STRONG equals 128BIT; STRENGTH_MEDIUM equals
	 * 56BIT. Tests on these bits cannot tell the aliased names apart.
	 */
	public static final int SECURITY_FLAG_128BIT = (0x20000000);

	public static final int SECURITY_FLAG_40BIT = (0x10000000);

	public static final int SECURITY_FLAG_56BIT = (0x40000000);

	/**
	 * 0x8000000 is bit 27 (134217728), one bit below 40BIT's bit 28; it is not the sign bit that
	 * UNKNOWNBIT uses.
	 */
	public static final int SECURITY_FLAG_FORTEZZA = (0x8000000);

	public static final int SECURITY_FLAG_IETFSSL4 = (0x20);

	/**
	 * The IGNORE_ bits combine: CERT_CN_INVALID | CERT_DATE_INVALID is 0x3000, and adding
	 * UNKNOWN_CA gives 0x3100.
	 */
	public static final int SECURITY_FLAG_IGNORE_CERT_CN_INVALID = (0x1000);

	public static final int SECURITY_FLAG_IGNORE_CERT_DATE_INVALID = (0x2000);

	public static final int SECURITY_FLAG_IGNORE_REDIRECT_TO_HTTP = (0x8000);

	public static final int SECURITY_FLAG_IGNORE_REDIRECT_TO_HTTPS = (0x4000);

	public static final int SECURITY_FLAG_IGNORE_REVOCATION = (0x80);

	public static final int SECURITY_FLAG_IGNORE_UNKNOWN_CA = (0x100);

	public static final int SECURITY_FLAG_IGNORE_WRONG_USAGE = (0x200);

	/**
	 * This constant is defined by reference to SECURITY_FLAG_40BIT, so editing 40BIT changes it
	 * too. STRENGTH_WEAK repeats the literal instead and would not follow such an edit.
	 */
	public static final int SECURITY_FLAG_NORMALBITNESS = (SECURITY_FLAG_40BIT);

	public static final int SECURITY_FLAG_PCT = (0x8);

	public static final int SECURITY_FLAG_PCT4 = (0x10);

	/**
	 * The low bits 0x1 through 0x20 (SECURE, SSL, SSL3, PCT, PCT4, IETFSSL4) are distinct single
	 * bits. They overlap neither the IGNORE_ bits from 0x80 to 0x8000 nor the strength bits from
	 * bit 27 up.
	 */
	public static final int SECURITY_FLAG_SECURE = (0x1);

	public static final int SECURITY_FLAG_SSL = (0x2);

	public static final int SECURITY_FLAG_SSL3 = (0x4);

	public static final int SECURITY_FLAG_STRENGTH_MEDIUM = (0x40000000);

	public static final int SECURITY_FLAG_STRENGTH_STRONG = (0x20000000);

	public static final int SECURITY_FLAG_STRENGTH_WEAK = (0x10000000);

	/**
	 * As an int literal, 0x80000000 is the sign bit, so this value is Integer.MIN_VALUE
	 * (-2147483648). A flags word with this bit set is negative, so checks such as flags > 0 fail,
	 * and widening it to long sign-extends unless it is masked with 0xFFFFFFFFL.
	 */
	public static final int SECURITY_FLAG_UNKNOWNBIT = (0x80000000);

	public static final int INTERNET_OPTION_SECURITY_KEY_BITNESS = (36);

	public static final int INTERNET_OPTION_SEND_THROUGHPUT = (56);

	/**
	 * lookupOptionName(5) can match this name or CONTROL_SEND_TIMEOUT.
	 */
	public static final int INTERNET_OPTION_SEND_TIMEOUT = (5);

	/**
	 * InternetHandle.notifySettingsChanged sends this option without a value.
	 */
	public static final int INTERNET_OPTION_SETTINGS_CHANGED = (39);

	public static final int INTERNET_OPTION_URL = (34);

	public static final int INTERNET_OPTION_USER_AGENT = (41);

	public static final int INTERNET_OPTION_USERNAME = (28);

	public static final int INTERNET_OPTION_VERSION = (40);

	public static final int INTERNET_OPTION_WRITE_BUFFER_SIZE = (13);

	/**
	 * The INTERNET_PER_CONN_ ids run from 1 through 9 with no gaps and are indexes, not bits. They
	 * reuse INTERNET_OPTION_ numbers, so passing one to lookupOptionName matches an unrelated
	 * option; for example, 2 matches INTERNET_OPTION_CONNECT_TIMEOUT.
	 */
	public static final int INTERNET_PER_CONN_FLAGS = (1);

	public static final int INTERNET_PER_CONN_PROXY_SERVER = (2);

	public static final int INTERNET_PER_CONN_PROXY_BYPASS = (3);

	public static final int INTERNET_PER_CONN_AUTOCONFIG_URL = (4);

	public static final int INTERNET_PER_CONN_AUTODISCOVERY_FLAGS = (5);

	public static final int INTERNET_PER_CONN_AUTOCONFIG_SECONDARY_URL = (6);

	public static final int INTERNET_PER_CONN_AUTOCONFIG_RELOAD_DELAY_MINS = (7);

	public static final int INTERNET_PER_CONN_AUTOCONFIG_LAST_DETECT_TIME = (8);

	public static final int INTERNET_PER_CONN_AUTOCONFIG_LAST_DETECT_URL = (9);

	/**
	 * The PROXY_TYPE_ values are single bits, so they can be OR-ed and split apart again: DIRECT |
	 * AUTO_DETECT is 9, and all four together give 15.
	 */
	public static final int PROXY_TYPE_DIRECT = (1);

	public static final int PROXY_TYPE_PROXY = (2);

	public static final int PROXY_TYPE_AUTO_PROXY_URL = (4);

	public static final int PROXY_TYPE_AUTO_DETECT = (8);

	/**
	 * The AUTO_PROXY_FLAG_ values are the seven bits from 1 through 64; all of them set gives 127.
	 */
	public static final int AUTO_PROXY_FLAG_USER_SET = (1);

	public static final int AUTO_PROXY_FLAG_ALWAYS_DETECT = (2);

	public static final int AUTO_PROXY_FLAG_DETECTION_RUN = (4);

	public static final int AUTO_PROXY_FLAG_MIGRATED = (8);

	public static final int AUTO_PROXY_FLAG_DONT_CACHE_PROXY_RESULT = (16);

	public static final int AUTO_PROXY_FLAG_CACHE_INIT_RUN = (32);

	public static final int AUTO_PROXY_FLAG_DETECTION_SUSPECT = (64);

	/**
	 * Error codes lie between 12001 and 12175 and are grouped by prefix, not sorted by value: FTP
	 * is 12110 to 12112, GOPHER is 12130 to 12138, HTTP is 12150 to 12168, and INTERNET codes
	 * spread across the whole range. Their names do not start with INTERNET_OPTION_, so
	 * lookupOptionName's prefix never matches them.
	 */
	public static final int ERROR_FTP_DROPPED = (12111);
	public static final int ERROR_FTP_NO_PASSIVE_MODE = (12112);
	public static final int ERROR_FTP_TRANSFER_IN_PROGRESS = (12110);
	public static final int ERROR_GOPHER_ATTRIBUTE_NOT_FOUND = (12137);
	public static final int ERROR_GOPHER_DATA_ERROR = (12132);
	public static final int ERROR_GOPHER_END_OF_DATA = (12133);
	public static final int ERROR_GOPHER_INCORRECT_LOCATOR_TYPE = (12135);
	public static final int ERROR_GOPHER_INVALID_LOCATOR = (12134);
	public static final int ERROR_GOPHER_NOT_FILE = (12131);
	public static final int ERROR_GOPHER_NOT_GOPHER_PLUS = (12136);
	public static final int ERROR_GOPHER_PROTOCOL_ERROR = (12130);
	public static final int ERROR_GOPHER_UNKNOWN_LOCATOR = (12138);
	/**
	 * Within each prefix the order is alphabetical, so neighbouring lines are not neighbouring
	 * codes; for example, COOKIE_DECLINED (12162) comes before DOWNLEVEL_SERVER (12151).
	 */
	public static final int ERROR_HTTP_COOKIE_DECLINED = (12162);
	public static final int ERROR_HTTP_COOKIE_NEEDS_CONFIRMATION = (12161);
	public static final int ERROR_HTTP_DOWNLEVEL_SERVER = (12151);
	public static final int ERROR_HTTP_HEADER_ALREADY_EXISTS = (12155);
	public static final int ERROR_HTTP_HEADER_NOT_FOUND = (12150);
	public static final int ERROR_HTTP_INVALID_HEADER = (12153);
	public static final int ERROR_HTTP_INVALID_QUERY_REQUEST = (12154);
	public static final int ERROR_HTTP_INVALID_SERVER_RESPONSE = (12152);
	public static final int ERROR_HTTP_NOT_REDIRECTED = (12160);
	public static final int ERROR_HTTP_REDIRECT_FAILED = (12156);
	public static final int ERROR_HTTP_REDIRECT_NEEDS_CONFIRMATION = (12168);
	/**
	 * INTERNET codes interleave with the HTTP block: 12157 to 12159, 12163 to 12167 and 12169 to
	 * 12175 carry INTERNET names, while 12168 is an HTTP code.
	 */
	public static final int ERROR_INTERNET_ASYNC_THREAD_FAILED = (12047);
	public static final int ERROR_INTERNET_BAD_AUTO_PROXY_SCRIPT = (12166);
	public static final int ERROR_INTERNET_BAD_OPTION_LENGTH = (12010);
	public static final int ERROR_INTERNET_BAD_REGISTRY_PARAMETER = (12022);
	public static final int ERROR_INTERNET_CANNOT_CONNECT = (12029);
	public static final int ERROR_INTERNET_CHG_POST_IS_NON_SECURE = (12042);
	public static final int ERROR_INTERNET_CLIENT_AUTH_CERT_NEEDED = (12044);
	public static final int ERROR_INTERNET_CLIENT_AUTH_NOT_SETUP = (12046);
	public static final int ERROR_INTERNET_CONNECTION_ABORTED = (12030);
	public static final int ERROR_INTERNET_CONNECTION_RESET = (12031);
	public static final int ERROR_INTERNET_DECODING_FAILED = (12175);
	public static final int ERROR_INTERNET_DIALOG_PENDING = (12049);
	public static final int ERROR_INTERNET_DISCONNECTED = (12163);
	public static final int ERROR_INTERNET_EXTENDED_ERROR = (12003);
	public static final int ERROR_INTERNET_FAILED_DUETOSECURITYCHECK = (12171);
	public static final int ERROR_INTERNET_FORCE_RETRY = (12032);
	public static final int ERROR_INTERNET_FORTEZZA_LOGIN_NEEDED = (12054);
	public static final int ERROR_INTERNET_HANDLE_EXISTS = (12036);
	public static final int ERROR_INTERNET_HTTP_TO_HTTPS_ON_REDIR = (12039);
	public static final int ERROR_INTERNET_HTTPS_HTTP_SUBMIT_REDIR = (12052);
	public static final int ERROR_INTERNET_HTTPS_TO_HTTP_ON_REDIR = (12040);
	public static final int ERROR_INTERNET_INCORRECT_FORMAT = (12027);
	public static final int ERROR_INTERNET_INCORRECT_HANDLE_STATE = (12019);
	public static final int ERROR_INTERNET_INCORRECT_HANDLE_TYPE = (12018);
	public static final int ERROR_INTERNET_INCORRECT_PASSWORD = (12014);
	public static final int ERROR_INTERNET_INCORRECT_USER_NAME = (12013);
	public static final int ERROR_INTERNET_INSERT_CDROM = (12053);
	public static final int ERROR_INTERNET_INTERNAL_ERROR = (12004);
	public static final int ERROR_INTERNET_INVALID_CA = (12045);
	public static final int ERROR_INTERNET_INVALID_OPERATION = (12016);
	public static final int ERROR_INTERNET_INVALID_OPTION = (12009);
	public static final int ERROR_INTERNET_INVALID_PROXY_REQUEST = (12033);
	public static final int ERROR_INTERNET_INVALID_URL = (12005);
	public static final int ERROR_INTERNET_ITEM_NOT_FOUND = (12028);
	public static final int ERROR_INTERNET_LOGIN_FAILURE = (12015);
	public static final int ERROR_INTERNET_LOGIN_FAILURE_DISPLAY_ENTITY_BODY = (12174);
	public static final int ERROR_INTERNET_MIXED_SECURITY = (12041);
	public static final int ERROR_INTERNET_NAME_NOT_RESOLVED = (12007);
	public static final int ERROR_INTERNET_NEED_MSN_SSPI_PKG = (12173);
	public static final int ERROR_INTERNET_NEED_UI = (12034);
	public static final int ERROR_INTERNET_NO_CALLBACK = (12025);
	public static final int ERROR_INTERNET_NO_CONTEXT = (12024);
	public static final int ERROR_INTERNET_NO_DIRECT_ACCESS = (12023);
	public static final int ERROR_INTERNET_NOT_INITIALIZED = (12172);
	public static final int ERROR_INTERNET_NOT_PROXY_REQUEST = (12020);
	public static final int ERROR_INTERNET_OPERATION_CANCELLED = (12017);
	public static final int ERROR_INTERNET_OPTION_NOT_SETTABLE = (12011);
	public static final int ERROR_INTERNET_OUT_OF_HANDLES = (12001);
	public static final int ERROR_INTERNET_POST_IS_NON_SECURE = (12043);
	public static final int ERROR_INTERNET_PROTOCOL_NOT_FOUND = (12008);
	public static final int ERROR_INTERNET_PROXY_SERVER_UNREACHABLE = (12165);
	public static final int ERROR_INTERNET_REDIRECT_SCHEME_CHANGE = (12048);
	public static final int ERROR_INTERNET_REGISTRY_VALUE_NOT_FOUND = (12021);
	public static final int ERROR_INTERNET_REQUEST_PENDING = (12026);
	public static final int ERROR_INTERNET_RETRY_DIALOG = (12050);
	public static final int ERROR_INTERNET_SEC_CERT_CN_INVALID = (12038);
	public static final int ERROR_INTERNET_SEC_CERT_DATE_INVALID = (12037);
	public static final int ERROR_INTERNET_SEC_CERT_ERRORS = (12055);
	public static final int ERROR_INTERNET_SEC_CERT_NO_REV = (12056);
	public static final int ERROR_INTERNET_SEC_CERT_REV_FAILED = (12057);
	public static final int ERROR_INTERNET_SEC_CERT_REVOKED = (12170);
	public static final int ERROR_INTERNET_SEC_INVALID_CERT = (12169);
	public static final int ERROR_INTERNET_SECURITY_CHANNEL_ERROR = (12157);
	public static final int ERROR_INTERNET_SERVER_UNREACHABLE = (12164);
	public static final int ERROR_INTERNET_SHUTDOWN = (12012);
	public static final int ERROR_INTERNET_TCPIP_NOT_INSTALLED = (12159);
	public static final int ERROR_INTERNET_TIMEOUT = (12002);
	public static final int ERROR_INTERNET_UNABLE_TO_CACHE_FILE = (12158);
	public static final int ERROR_INTERNET_UNABLE_TO_DOWNLOAD_SCRIPT = (12167);
	public static final int ERROR_INTERNET_UNRECOGNIZED_SCHEME = (12006);

	/**
	 * For 73 the only INTERNET_OPTION_ constant with that value is MAX_CONNS_PER_SERVER, but for 5
	 * or 6 two names qualify. What comes back for a value that no INTERNET_OPTION_ name carries,
	 * such as 10, is decided by ClassUtils.findConstant.
	 */
	public static String lookupOptionName(int optionValue)
	{
		return ClassUtils.findConstant(WinInetOptions.class, "INTERNET_OPTION_", optionValue);
	}
}
