/*
 * Owns the single running session log and the installation id it is stamped with. init must run
 * first: it sets the application id and version that the singleton's constructor copies into its
 * new SessionLog, creates the "usages" folder, and adds the OS to the log of a first-time user.
 * The id is read from, or created in, a file in the prefs folder on first request. At exit,
 * shutdown finishes the log and saves it as a temporary file in the usages folder unless logging
 * was disabled; createUploadTask hands that folder to a LogUploader.
 */
package com.dalvinia.util.usage;

import com.aldelix.io.WPTFileUtilities;
import com.aldelix.util.Debug;
import com.dalvinia.privilege.ApplicationMode;
import com.dalvinia.privilege.ApplicationMode.Mode;
import com.dalvinia.privilege.ApplicationModeListener;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * This class manages gathering of usage statistics
 */
public class UsageLoggingManager implements ApplicationModeListener
{

	/**
	 * APP_ID and APP_VERSION are assigned before getInstance because the constructor builds the
	 * session log from them; if getInstance ran first, that log would carry null values.
	 */
	public static void init( String app_id, String version, File workspace_folder )
	{
		APP_ID = app_id;
		APP_VERSION = version;

		UsageLoggingManager manager = UsageLoggingManager.getInstance();
		// if this is an internal user, disable logging
		if( manager.getIID().startsWith( "wpi." ) )
			LOGGING_DISABLED = true;

		// Must be set before createUploadTask or shutdown, which both use this folder.
		_logs_folder = new File( workspace_folder, "usages" );
		if( !_logs_folder.exists() )
			if( !_logs_folder.mkdir() )
				Debug.log.out( "UsageLoggingManager.shutdown() - Unable to create folder in workspace!" );

		// _new_user is only true when getIID had to create the id file during this run.
		if( manager.isNewUser() )
		{
			manager.getSessionLog().addListItem( SessionLog.LIST_OS, System.getProperty( "os.name" ) + " (" + System.getProperty( "os.version" ) + ")" );
		}
	}

	public static Runnable createUploadTask()
	{
		return new LogUploader( _logs_folder );
	}

	public static void shutdown()
	{
		if( LOGGING_DISABLED == true )
			return;

		saveCurrentLog();
	}

	private static void saveCurrentLog()
	{
		try
		{
			// The random temporary name lets each session add its own file instead of overwriting
			// the last one; finish runs before saving so the length and license type are written.
			File temp_log_file = File.createTempFile( "ULF", ".txt", _logs_folder );
			UsageLoggingManager.getInstance().getSessionLog().finish();
			UsageLoggingManager.getInstance().getSessionLog().saveToFile( temp_log_file );
		}
		catch( IOException e )
		{
			Debug.log.out( "UsageLoggingManager.shutdown() - Unable to create session log file.", e );
		}
	}

	/**
	 * Synchronized so concurrent first calls create and register only one instance as a mode
	 * listener.
	 */
	public synchronized static UsageLoggingManager getInstance()
	{
		if( INSTANCE == null )
		{
			INSTANCE = new UsageLoggingManager();
			ApplicationMode.getInstance().addListener( INSTANCE );
		}
		return INSTANCE;
	}

	private UsageLoggingManager()
	{
		// _iid is still null here, so getIID reads or creates the id file.
		_iid = getIID();
		startNewLog();
	}

	/**
	 * Retrieves the IID for this user. If it does not exist, a new one is created and saved.
	 */
	public String getIID()
	{
		if( _iid != null )
			return _iid;

		File prefs_dir = WPTFileUtilities.getPrefsFolder();
		if( !prefs_dir.exists() )
		{
			prefs_dir.mkdir();
		}

		// An existing file means a returning user; otherwise a fresh id is created, saved and the
		// user is marked new.
		File iid_file = new File( prefs_dir, IID_FILENAME );
		if( iid_file.exists() )
		{
			// get the iid from this file
			_iid = readIID( iid_file );
		}
		else
		{
			_iid = createIID( iid_file );
			_new_user = true;
		}

		Debug.log.out( "IID=" + _iid );
		return _iid;
	}

	public boolean isNewUser()
	{
		return _new_user;
	}

	/**
	 * Writes a new id file, but the current session log keeps the id it was created with.
	 */
	public String resetIID()
	{
		_iid = null;
		// delete old one
		File iid_file = new File( WPTFileUtilities.getPrefsFolder(), IID_FILENAME );
		if( iid_file.exists() )
			iid_file.delete();

		_iid = createIID( iid_file );
		return _iid;
	}

	/**
	 * A save failure is only logged, so the id is still used this session but the file may be
	 * missing on the next start, creating another id.
	 */
	private String createIID( File iid_file )
	{
		// create a new unique id
		String iid = UUID.randomUUID().toString();
		// save it
		byte[] iid_buffer = iid.getBytes();
		try
		{
			FileUtilities.saveFile( iid_file, iid_buffer, iid_buffer.length );
		}
		catch( IOException e )
		{
			Debug.log.out( "UsageLoggingManager.createIID() - unable to save the IID", e );
		}
		return iid;
	}

	/**
	 * The whole file becomes the id, decoded in the platform default charset; a read failure
	 * yields the "UnknownIID" marker rather than null.
	 */
	private String readIID( File iid_file )
	{
		String iid = null;
		try
		{
			byte[] iid_buffer = FileUtilities.loadFile( iid_file );
			iid = new String( iid_buffer );
		}
		catch( IOException e )
		{
			Debug.log.out( "UsageLoggingManager.readIID() - unable to read the IID", e );
			iid = UNDETERMINED;
		}
		return iid;
	}

	public static void disableLogging()
	{
		LOGGING_DISABLED = true;
	}

	public static void setLoggingEnabled( boolean is_enabled )
	{
		LOGGING_DISABLED = !is_enabled;
	}

	private void startNewLog()
	{
		_session_log = new SessionLog( APP_ID, APP_VERSION, _iid );
	}

	public SessionLog getSessionLog()
	{
		return _session_log;
	}

	///////////////////////////////////// ApplicationModeListener IF ////////////////////////////////////////////

	public void modeChanged( Mode new_mode )
	{
		// Called as a listener registered in getInstance; the latest mode overwrites any earlier
		// one in the log.
		_session_log.setApplicationMode( new_mode );
	}

	private boolean _new_user = false;
	private String _iid;
	private SessionLog _session_log;
	private static String APP_ID;
	private static String APP_VERSION;
	private static boolean LOGGING_DISABLED = false;
	private static UsageLoggingManager INSTANCE;
	private static String IID_FILENAME = "wpa.iid";
	private static String UNDETERMINED = "UnknownIID";
	private static File _logs_folder;

}
