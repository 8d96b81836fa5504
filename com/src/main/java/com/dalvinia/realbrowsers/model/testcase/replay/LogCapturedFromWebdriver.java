/*
 * Builds a text snapshot of WebDriver log entries at construction, keeping only entries from this
 * playback. The result is stored as bytes in the inherited _content field.
 */
package com.dalvinia.realbrowsers.model.testcase.replay;

import org.openqa.selenium.logging.LogEntries;
import org.openqa.selenium.logging.LogEntry;

public class LogCapturedFromWebdriver extends BrowserTestcaseLog {

	public LogCapturedFromWebdriver( BrowserTestcaseReplayLogType type, LogEntries entries, long playback_started ) {

		super( type );

		// Construct a reasonable presentation of the log entries
		StringBuilder sb = new StringBuilder();
		sb.append( type.toString() ).append( " log (from WebDriver):\n" );

		boolean empty = true;

		for ( LogEntry entry : entries.getAll() ) {
			// An entry is kept only if its timestamp is at or after playback start. For example,
			// with playback_started=1000, an entry stamped 999 is dropped and one stamped 1000 is
			// kept.
			if ( entry.getTimestamp() >= playback_started ) {

				sb.append( entry.toString() );
				sb.append( "\n" );

				empty = false;
			}
		}

		if ( empty ) {
			sb.append( "(no entries in log)" );
		}

		_content = sb.toString().getBytes();

	}

	private static final long serialVersionUID = 4060333708692213863L;

}
