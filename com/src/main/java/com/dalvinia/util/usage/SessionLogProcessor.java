/*
 * Runs each loaded session log through a validity check, then an optional filter, and only then
 * through every registered calculator in the order they were added. Calculators and the filter
 * must be set before logs are processed; the return value tells the caller whether the log was
 * accepted.
 */
package com.dalvinia.util.usage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Reads session logs and maintains a collection of SessionLogCalculator objects that actually perform the calculations.
 */
public class SessionLogProcessor implements Serializable
{

	public void addCalculator( SessionLogCalculator calculator )
	{
		_calculators.add( calculator );
	}

	/**
	 * Both public overloads build a SessionLog from their source and delegate to the private
	 * processLog, so load failures surface as IOException.
	 */
	public boolean processLog( InputStream from_stream, String source_name ) throws IOException
	{
		return processLog( new SessionLog( from_stream, source_name ) );
	}

	public boolean processLog( File from_file ) throws IOException
	{
		return processLog( new SessionLog( from_file ) );
	}

	public void setSessionLogFilter( SessionLogFilter filter )
	{
		_filter = filter;
	}

	private boolean processLog( SessionLog session_log )
	{
		boolean is_valid_log = true;

		if( !session_log.isValid() )
		{
			System.out.println( "ignoring log: " + session_log.getSourceName() );
			is_valid_log = false;
		}
		else if( _filter != null && !_filter.accept( session_log ) )
		{
			is_valid_log = false;
		}
		else
		{
			try
			{
				for( int i = 0; i < _calculators.size(); ++i )
				{
					SessionLogCalculator calculator = (SessionLogCalculator)_calculators.get( i );
					calculator.processLog( session_log );
				}
			}
			catch( Exception e )
			{
				// An exception from any calculator is printed and stops the remaining calculators
				// for this log, yet the log still counts as valid.
				System.out.println( e );
			}
		}

		return is_valid_log;
	}

	private ArrayList _calculators = new ArrayList();
	private SessionLogFilter _filter = null;
}
