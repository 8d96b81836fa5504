/*
 * Reads a log file into memory once, at construction. If the file is missing, empty or unreadable,
 * a short text describing the problem is stored instead. toString prefixes the stored bytes with
 * the log type and absolute path.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import com.dalvinia.util.ExceptionUtils;
import com.dalvinia.util.FileUtilities;

import java.io.File;
import java.io.IOException;

public class LogCapturedFromFile extends BrowserTestcaseLog {

	public LogCapturedFromFile( BrowserTestcaseReplayLogType type, File file ) {

		super( type );

		_file_path = file.getAbsolutePath();

		// The existence check must come first, because File.length() also returns 0 for a missing
		// file, so a missing file would otherwise be reported as empty.
		if ( ! file.exists() ) {
			_contents = "(the file does not exist)".getBytes();
		} else if ( file.length() == 0 ) {
			_contents = "(the file is empty)".getBytes();
		} else {

			try {

				_contents = FileUtilities.loadFile( file );

			} catch( IOException e ) {

				// Generate custom _contents that describe the problem we encountered
				StringBuilder sb = new StringBuilder( e.getMessage() );
				sb.append( "\n" ).append( ExceptionUtils.getStackTrace( e ) );

				_contents = sb.toString().getBytes();

			}

		}

	}

	@Override
	public String toString() {

		if ( _contents == null || _contents.length == 0 ) {
			return "(empty log)";
		} else {

			// Just dump the contents of the file!
			StringBuilder sb = new StringBuilder( this.getType().toString() );
			sb.append( " log (" ).append( _file_path ).append( ")\n" );
			// The bytes are decoded with the platform default charset, the same one getBytes used
			// above.
			sb.append( new String( _contents ) );

			return sb.toString();

		}

	}

	private String _file_path;
	private byte[] _contents;

	private static final long serialVersionUID = 7712010190452804104L;

}
