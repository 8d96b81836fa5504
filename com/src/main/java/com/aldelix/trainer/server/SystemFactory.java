/*
 * Picks and caches the iSystem object for the running OS. getInstance hands out one shared
 * factory, and getSystem calls init on first use, which matches the lowercased os.name against
 * known platforms in order and labels the result with name and version.
 */
package com.aldelix.trainer.server;

import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.iSystem;
import com.aldelix.util.iSystemFactory;

import java.io.Serializable;

public class SystemFactory implements iSystemFactory, Serializable {

	private static SystemFactory _factory;

	public SystemFactory()
	{
	}

	synchronized public static iSystemFactory getInstance()
	{
		if( _factory == null ) {
			_factory = new SystemFactory();
		}
		return( _factory );
	}

	@Override
	synchronized public iSystem getSystem()
	{
		// getSystem is synchronized, so concurrent first calls through it run init once; calling
		// init directly builds a new object.
		if( _system == null ) {
			init();
		}
		return _system;
	}

	/**
	 * init - determine the system we are running under
	 * and instantiate the proper interface to system resources object.
	 */
	@Override
	public void init()
	{
		String name = System.getProperty("os.name");
		String version = System.getProperty("os.version");
		String systemStr = name.toLowerCase();
		String versionLC = version.toLowerCase();

		if( _debug_get_system ) {
			Debug.log.out("SystemFactory:init() System String is: " + systemStr + " " + versionLC);
		}

		if ( systemStr.indexOf("linux") > -1 )
		{
			_system = new LinuxSystem();
		}
		else if ( systemStr.matches(".*\\baix\\b.*") )
		{
			// The word-bounded pattern matches aix only as a whole word, not inside a longer word.
			_system = new AIXSystem();
		}
		else if ( systemStr.indexOf("mac os x") > -1 )
		{
			_system = new OSXSystem();
		}
		else if ( systemStr.indexOf("windows") > -1 ) {
			WindowsSystem ws = WindowsSystem.createWindowsSystem(versionLC);
			_system = ws;
			// The Windows object is initialised here, before setName and setVersion run.
			ws.init();
		}
		else if ( (systemStr.indexOf("solaris") > -1) ||
		          (systemStr.indexOf("sun")     > -1) )
		{
			// Versions containing 5.7 or 5.8 get SolarisSystem, whose constructor starts its
			// monitor thread; any other Solaris or sun version gets Solaris9System.
			if( (versionLC.indexOf("5.7") > -1) ||
				(versionLC.indexOf("5.8") > -1) ) {
				_system = new SolarisSystem();
			}
			else {
				Debug.log.out("Creating Solaris9System");
				_system = new Solaris9System();
			}
		}
		else {
			_system =  new UnknownOSSystem( );
		}
		_system.setName( systemStr );
		_system.setVersion( versionLC );
	}

	private iSystem _system = null;
	public static boolean _debug_get_system = DebugProperties.getDebugState( "SystemFactory.getSystem" );
}
