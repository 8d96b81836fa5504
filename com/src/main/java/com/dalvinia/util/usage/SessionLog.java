/*
 * Holds one application session's usage data as a flat PropertyMap keyed by strings: identity
 * (application id, version, installation id), start time, license type, mode, an A/B test label,
 * named counters and named string lists. A new log is built at session start, filled through
 * incrementCount, incrementFeatureCount and addListItem, closed by finish(), which writes the
 * length and refreshes the license type, and then written with saveToFile. Logs loaded back from a
 * file or stream are checked with isValid and read through the getters and getReport. The feature
 * and list constants are indexes into FEATURE_NAME and LIST_NAME, whose strings become key
 * suffixes after the "counter." and "list." prefixes.
 */
package com.dalvinia.util.usage;

import com.aldelix.util.ArrayUtils;
import com.aldelix.util.DateUtil;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.ApplicationMode.Mode;
import com.dalvinia.privilege.PrivilegeManager;
import com.dalvinia.util.PropertyMap;
import com.dalvinia.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Encapsulates usage logging data gathered during an application session.
 */
public class SessionLog implements Serializable
{

	/**
	 * Builds a fresh log for the running session; the start time comes from the _start_time field
	 * initializer, which runs before this body, so it is the construction moment in milliseconds.
	 * The license type is stored as the integer summary type from PrivilegeManager.
	 */
	public SessionLog( String app_id, String version, String iid )
	{
		_props = new PropertyMap();
		_props.setString( APP_PROP_NAME, app_id );
		_props.setString( VERSION_PROP_NAME, version );
		_props.setString( IID_PROP_NAME, iid );
		_props.setLong( START_PROP_NAME, _start_time );
		_props.setInt( LICENSE_PROP_NAME, PrivilegeManager.getInstance().getLicenseSummaryType() );
	}

	/**
	 * Loads a saved log; the file name becomes the source name printed by isValid and by
	 * SessionLogProcessor when a log is ignored.
	 */
	public SessionLog( File from_file ) throws IOException
	{
		_props = new PropertyMap( from_file );
		_source_name = from_file.getName();
		isValid();
	}

	/**
	 * Same as the file constructor, for logs read from a stream; source_name is only used in
	 * messages and returned by getSourceName.
	 */
	public SessionLog( InputStream from_stream, String source_name ) throws IOException
	{
		_props = new PropertyMap( from_stream );
		_source_name = source_name;
		isValid();
	}

	/**
	 * A log is rejected when it has no installation id, when the id starts with "wpi." or "wpa.",
	 * or when it equals one of a fixed set of excluded installation ids; any other id is accepted.
	 */
	public boolean isValid()
	{
		String iid = getIID();
		if( iid == null )
		{
			System.out.println( "IID is null in session log " + _source_name );
			return false;
		}
		else if( iid.startsWith( "wpi." ) )
			// wpi-internal - treat as invalid
			return false;
		else if( iid.startsWith( "wpa." ) )
			return false;
		// specific excluded installations
		else if( iid.equals( "71a87faa-eca2-4b6b-98be-a3d3d730db6c" ) )
			return false;
		else if( iid.equals( "76c3909f-f8a6-4dd8-a96d-10b6f024027e" ) )
			return false;
		else if( iid.equals( "0bd88569-5385-436a-8bfc-a18a9040647f" ) )
			return false;
		else if( iid.equals( "7becd9ab-b642-4a33-8f9b-a9bffc7c7731" ) )
			return false;
		else if( iid.equals( "fef35fb2-00d6-49c0-9cf9-edd92a2207ac" ) )
			return false;
		else if( iid.equals( "fef35fb2-00d6-49c0-9cf9-edd92a2207ac" ) )
			return false;
		else if( iid.equals( "9e900b3c-cf75-41ea-8489-2807c435d3ae" ) )
			return false;
		else if( iid.equals( "34f4ff50-09d5-4df2-847c-4261a0470eb2" ) )
			return false;
		else if( iid.equals( "124be281-fb61-41a6-9f57-29767a72b878" ) )
			return false;
		else if( iid.equals( "7cd1dcc0-d366-4c6d-bf34-777a17bd7802" ) )
			return false;
		return true;
	}

	public void incrementCount( String name )
	{
		// Counters live under "counter." plus the name and default to 0 when absent, so
		// incrementCount("feature.record") and incrementFeatureCount(FEATURE_RECORD) update the
		// same key, "counter.feature.record".
		String prop_name = COUNTER_PROP_NAME + name;
		int count = _props.getInt( prop_name, 0 );
		_props.setInt( prop_name, ++count );
	}

	public void incrementFeatureCount( int feature_id )
	{
		// feature_id indexes FEATURE_NAME directly, so an id outside 0 to 30 throws
		// ArrayIndexOutOfBoundsException; ids 2, 3 and 6 have names but no constant.
		String prop_name = COUNTER_PROP_NAME + FEATURE_NAME[feature_id];
		int count = _props.getInt( prop_name, 0 );
		_props.setInt( prop_name, ++count );
	}

	/**
	 * Maps a full property key back to a feature index by suffix, taking the first match in array
	 * order, or -1; for example "counter.feature.loadtest_rb" ends only with
	 * "feature.loadtest_rb", giving 29.
	 */
	private int getFeatureID( String feature_name )
	{
		for( int c = 0; c < FEATURE_NAME.length; c++ )
			if( feature_name.endsWith( FEATURE_NAME[c] ) )
				return c;
		return -1;
	}

	private String getFeatureDescription( int feature_id )
	{
		return TextFactory.getText( "SessionLog." + FEATURE_NAME[feature_id] );
	}

	/**
	 * Returns 0 for a counter never incremented, the same default used when incrementing.
	 */
	public int getCount( String name )
	{
		String prop_name = COUNTER_PROP_NAME + name;
		return _props.getInt( prop_name, 0 );
	}

	/**
	 * list_id indexes LIST_NAME; only ids 0 to 7 have constants, though the array holds 14 names.
	 */
	public void addListItem( int list_id, String item )
	{
		addListItem( LIST_NAME[list_id], item );
	}

	public void addListItem( int list_id, String item, boolean unique )
	{
		addListItem( LIST_NAME[list_id], item, unique );
	}

	/**
	 * Defaults to unique, so repeated calls with the same item store it once.
	 */
	public void addListItem( String list_name, String item )
	{
		addListItem( list_name, item, true );
	}

	public void addListItem( String list_name, String item, boolean unique )
	{
		// Null items are dropped rather than stored.
		if( item == null )
			return;
		String prop_name = LIST_PROP_NAME + list_name;
		String[] items = _props.getStringArray( prop_name );
		// The first item creates a one-element array under "list." plus the list name.
		if( items == null )
		{
			items = new String[1];
			items[0] = item;
			_props.setStringArray( prop_name, items );
		}
		else
		{
			boolean append = true;
			if( unique )
			{
				// only add the unique value if does not already exist
				int index = ArrayUtils.findInStringArray( items, item );
				if( index >= 0 )
					append = false;
			}
			// When unique is false, or the item was not found, the stored array is replaced by the
			// result of addToStringArray; with unique true a second "Chrome" leaves the list
			// unchanged.
			if( append )
				_props.setStringArray( prop_name, ArrayUtils.addToStringArray( items, item ) );
		}
	}

	/**
	 * Returns null when nothing was ever added to that list, as addListItem's own null check
	 * relies on.
	 */
	public String[] getList( String list_name )
	{
		String prop_name = LIST_PROP_NAME + list_name;
		return _props.getStringArray( prop_name );
	}

	/**
	 * Same suffix matching as getFeatureID, against LIST_NAME; -1 when no name matches.
	 */
	private int getListID( String list_name )
	{
		for( int c = 0; c < LIST_NAME.length; c++ )
			if( list_name.endsWith( LIST_NAME[c] ) )
				return c;
		return -1;
	}

	private String getListDescription( int list_id )
	{
		return TextFactory.getText( "SessionLog." + LIST_NAME[list_id] );
	}

	public String getIID()
	{
		return _props.getString( IID_PROP_NAME );
	}

	/**
	 * Reads the stored property, so a loaded log reports its original session start rather than
	 * the time it was loaded.
	 */
	public long getStartTime()
	{
		return _props.getLong( START_PROP_NAME );
	}

	public void setApplicationMode( Mode the_mode )
	{
		// Stored by enum name so getApplicationMode can rebuild it with Mode.valueOf.
		_props.setString( APP_MODE_PROP_NAME, the_mode.name() );
	}

	public void setABTestingMode( String the_mode )
	{
		Debug.log.out( "Reporting A/B Test Mode '" + the_mode + "'." );
		_props.setString( AB_TEST_PROP_NAME, the_mode );
	}

	public String getABTestingMode()
	{
		return _props.getString( AB_TEST_PROP_NAME );
	}

	/**
	 * The property is written as an int by the constructor and finish, but is first read as text
	 * and matched against LICENSE_SUMMARY_NAMES, returning the matching index; otherwise it is
	 * read as an int. A missing property gives 0, as does a NoSuchElementException from the map.
	 */
	public int getLicenseType()
	{
		try
		{
			String license_name = _props.getString( LICENSE_PROP_NAME );
			if( license_name == null )
				return 0;

			for( int i = 0; i < PrivilegeManager.LICENSE_SUMMARY_NAMES.length; ++i )
			{
				if( license_name.equals( PrivilegeManager.LICENSE_SUMMARY_NAMES[i] ) )
					return i;
			}

			return _props.getInt( LICENSE_PROP_NAME );
		}
		catch( NoSuchElementException e )
		{
			return 0;
		}
	}

	public Mode getApplicationMode()
	{
		String mode = _props.getString( APP_MODE_PROP_NAME );
		if( mode == null )
			return null;
		// Mode.valueOf throws IllegalArgumentException if the stored name is not a current Mode
		// constant.
		return Mode.valueOf( mode );
	}

	/**
	 * Call once at session end, before saving: the length is whole seconds since this object was
	 * created, so 90500 ms elapsed stores 90. The license type is rewritten because it can change
	 * during the session.
	 */
	public void finish()
	{
		long now = System.currentTimeMillis();
		_props.setLong( LENGTH_PROP_NAME, ( now - _start_time ) / 1000 );
		_props.setInt( LICENSE_PROP_NAME, PrivilegeManager.getInstance().getLicenseSummaryType() );
		ApplicationMode.getInstance().notifyNewMode();
	}

	public long getDuration()
	{
		return _props.getLong( LENGTH_PROP_NAME );
	}

	public String getVersion()
	{
		return _props.getString( VERSION_PROP_NAME );
	}

	public void saveToFile( File target_file ) throws IOException
	{
		// Writes through PropertyMap.save with a fixed header; the file can be read back with the
		// File constructor.
		_props.save( target_file, "Session log" );
	}

	public String getSourceName()
	{
		return _source_name;
	}

	public String toString()
	{
		return _props.saveToString();
	}

	/**
	 * Builds a readable multi-line summary with localized labels from TextFactory: version,
	 * installation id, start date, length, then feature counters and lists.
	 */
	public String getReport()
	{
		StringBuffer buf = new StringBuffer();
		buf.append( TextFactory.getText( "SessionLog.report.label.version" ) );
		buf.append( ' ' );
		buf.append( _props.getString( VERSION_PROP_NAME ) );
		buf.append( '\n' );

		buf.append( TextFactory.getText( "SessionLog.report.label.iid" ) );
		buf.append( ' ' );
		buf.append( _props.getString( IID_PROP_NAME ) );
		buf.append( '\n' );

		buf.append( TextFactory.getText( "SessionLog.report.label.session_start" ) );
		buf.append( ' ' );
		buf.append( DateUtil.toDateString( new Date( _props.getLong( START_PROP_NAME ) ) ) );
		buf.append( '\n' );

		buf.append( TextFactory.getText( "SessionLog.report.label.session_length" ) );
		buf.append( ' ' );
		// The length is stored in seconds, so it is scaled back to milliseconds for the duration
		// formatter; 90 becomes 90000.
		DateUtil.toDurationString( _props.getLong( LENGTH_PROP_NAME ) * 1000, 1, buf );
		buf.append( "\n" );

		Enumeration features_enumeration = _props.enumerateMatchingKeys( FEATURE_COUNTER_PROP_NAME );
		if( features_enumeration.hasMoreElements() )
		{
			buf.append( TextFactory.getText( "SessionLog.report.label.features" ) );
			buf.append( '\n' );
			while( features_enumeration.hasMoreElements() )
			{
				String feature_prop_name = (String)features_enumeration.nextElement();
				// Keys matching no FEATURE_NAME entry are skipped, so getFeatureDescription is
				// never called with -1.
				int feature_id = getFeatureID( feature_prop_name );
				if( feature_id == -1 )
					continue;
				buf.append( '\t' );
				buf.append( getFeatureDescription( feature_id ) );
				buf.append( " = " );
				buf.append( _props.getInt( feature_prop_name ) );
				buf.append( '\n' );
			}
		}

		buf.append( '\n' );
		Enumeration list_enumeration = _props.enumerateMatchingKeys( LIST_PROP_NAME );
		if( list_enumeration.hasMoreElements() )
		{
			while( list_enumeration.hasMoreElements() )
			{
				String list_prop_name = (String)list_enumeration.nextElement();
				// List keys that are not known list names are skipped.
				int list_id = getListID( list_prop_name );
				if( list_id == -1 )
					continue;
				buf.append( getListDescription( list_id ) );
				buf.append( ": " );
				// The separator puts each list item on its own indented line.
				buf.append( StringUtils.printArray( _props.getStringArray( list_prop_name ), "\n\t" ) );
				buf.append( '\n' );
			}
		}

		return buf.toString();
	}

	private PropertyMap _props;
	/**
	 * Set when the object is created and read only by finish to measure length; a loaded log does
	 * not restore it from the stored start property.
	 */
	private long _start_time = System.currentTimeMillis();
	private String _source_name;

	private static final String APP_PROP_NAME = "application.id";
	private static final String VERSION_PROP_NAME = "application.version";
	private static final String APP_MODE_PROP_NAME = "application.mode";
	private static final String AB_TEST_PROP_NAME = "abtest";
	private static final String IID_PROP_NAME = "iid";
	/**
	 * Key prefixes combined with names from FEATURE_NAME and LIST_NAME; FEATURE_COUNTER_PROP_NAME
	 * is this prefix followed by the "feature." start shared by every FEATURE_NAME entry.
	 */
	private static final String COUNTER_PROP_NAME = "counter.";
	private static final String FEATURE_COUNTER_PROP_NAME = "counter.feature.";
	private static final String LIST_PROP_NAME = "list.";
	private static final String LENGTH_PROP_NAME = "session.length";
	private static final String START_PROP_NAME = "session.start";
	private static final String LICENSE_PROP_NAME = "application.license_type";

	// features of interest
	public static int FEATURE_RECORD = 0;
	public static int FEATURE_REPLAY = 1;
	public static int FEATURE_EDIT_GOALS = 4;
	public static int FEATURE_DISABLE_LOGGING = 5;
	public static int FEATURE_LOADTEST = 7;
	public static int FEATURE_LTREPORT = 8;
	public static int FEATURE_SRVAGENT = 9;
	public static int FEATURE_CLOUDENG = 10;
	public static int FEATURE_BANDWIZ = 11;
	public static int FEATURE_REPORTHELP = 12;
	public static int FEATURE_REPLAY_SUCCESS = 13;
	public static int FEATURE_RECORD_FAIL = 14;
	public static int FEATURE_REPLAY_WITH_DATASET = 15;
	public static int FEATURE_ADD_EXTRACTOR = 16;
	public static int FEATURE_ADD_VALIDATOR = 17;
	public static int FEATURE_CONFIGURE_FIELD = 18;
	public static int FEATURE_CLICK_TO_CONFIG = 19;
	public static int FEATURE_CREATE_DATASET = 20;
	public static int FEATURE_USER_IDENTITY = 21;
	public static int FEATURE_WELCOME_VIDEO_LINK = 22;
	public static int FEATURE_WELCOME_SUPPORT_LINK = 23;
	public static int HAS_SUPPORTED_RB_BROWSER = 24;
	public static int FEATURE_GET_RB_BROWSER = 25;
	public static int FEATURE_RECORD_RB = 26;
	public static int FEATURE_REPLAY_RB = 27;
	public static int FEATURE_REPLAY_RB_SUCCESS = 28;
	public static int FEATURE_LOADTEST_RB = 29;
	public static int FEATURE_TEST_SUITE = 30;

	/**
	 * Each FEATURE_ constant is a position in this array, so entries must keep their order;
	 * FEATURE_EDIT_GOALS is 4, selecting "feature.goaledit", and HAS_SUPPORTED_RB_BROWSER is 24,
	 * selecting "feature.rb_browser_installed".
	 */
	public static String[] FEATURE_NAME =
	{ "feature.record", "feature.replay", "feature.compare", "feature.obsolete", "feature.goaledit", "feature.disablelog",
			"feature.tour", "feature.loadtest", "feature.ltreport", "feature.srvagent", "feature.cloudeng",
			"feature.bandwiz", "feature.reporthelp", "feature.replay_success", "feature.record_failed",
			"feature.replay_with_dataset", "feature.add_extractor", "feature.add_validator", "feature.configure_field",
			"feature.click_to_config", "feature.create_dataset", "feature.user_identity", "feature.welcome_video_link",
			"feature.welcome_support_link", "feature.rb_browser_installed", "feature.get_chrome", "feature.record_rb",
			"feature.replay_rb", "feature.replay_rb_success", "feature.loadtest_rb", "feature.test_suite" };

	/**
	 * Sized from FEATURE_NAME, so it must be declared after it; the static block fills it with
	 * localized descriptions when the class loads.
	 */
	public static String[] FEATURE_DESC = new String[FEATURE_NAME.length];

	static
	{
		for( int c = 0; c < FEATURE_NAME.length; c++ )
			FEATURE_DESC[c] = TextFactory.getText( "SessionLog." + FEATURE_NAME[c] );
	}

	// lists of interest
	public static final int LIST_BROWSERS = 0;
	public static final int LIST_SERVERS = 1;
	public static final int LIST_TEST_DURATION = 2;
	public static final int LIST_TEST_SIZE = 3;
	public static final int LIST_OS = 4;
	public static final int LIST_SERVER_AUTHENTICATION = 5;
	public static final int LIST_PROXY_AUTHENTICATION = 6;
	public static final int LIST_RECORD_HOSTS = 7;

	/**
	 * LIST_ constants index this array; entries past index 7 have no int constant and are reached
	 * only through the String overloads.
	 */
	public static final String[] LIST_NAME = new String[] { "browsers", // LIST_BROWSERS
			"servers", // LIST_SERVERS
			"test_duration", // LIST_TEST_DURATION
			"test_size", // LIST_TEST_SIZE
			"os", // LIST_OS
			"server_authentication", // LIST_SERVER_AUTHENTICATION
			"proxy_authentication", // LIST_PROXY_AUTHENTICATION
			"hosts", // LIST_RECORD_HOSTS
			"successful-proxy-hit", // LIST_PROXY_SUCCESS
			"successful-proxy-hit-but-no-observed-traffic", // LIST_PROXY_SUCCESS_BUT_NO_OBSERVED_TRAFFIC
			"failed-proxy-hit", // LIST_PROXY_FAILED
			"failed-proxy-hit-but-user-says-its-working", // LIST_PROXY_FAILED_BUT_USER_HAS_ANSWERED_QUESTION
			"failed-proxy-hit-but-observed-traffic", // LIST_PROXY_FAILED_BUT_OBSERVED_TRAFFIC
			"failed-proxy-hit-all-but-first-hit-successful" // LIST_PROXY_FAILED_ALL_BUT_FIRST_HIT_SUCESSFUL
	};

	/**
	 * Looked up once, when the class loads.
	 */
	public static final String UNKNOWN = TextFactory.getText( "unknown" );
	private static final long serialVersionUID = 527409164728498815L;
}
