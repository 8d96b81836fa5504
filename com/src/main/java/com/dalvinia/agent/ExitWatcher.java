/*
 * Runs a console loop that reads standard input one character at a time, collects each line into a
 * command and dispatches it through handleCommand. The quit command ends the JVM, "browsers"
 * prints the browsers known to BrowserConfigurationManager with 1-based numbers, and "browser N"
 * makes browser N the default. Any other input gets an unrecognized-command message, and the loop
 * ends quietly when input reaches end of stream.
 */
package com.dalvinia.agent;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserConfigurationManager;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExitWatcher implements Runnable
{
	public ExitWatcher(String app_name) {
		_app_name = app_name;
	}

	@Override
	public void run()
	{
		// read from System.in (the standard input stream) one character at a time.
		// accumulate the characters until a carriage return or line feed.
		// then pass the command off to the handler for processing.
		System.out.println(TextFactory.getText("console.ExitWatcher.quit_command", new Object[] { _quit_command, _app_name }));

		// One builder is reused for every command; text after the last line ending is dropped when
		// the stream ends.
		final StringBuilder command_builder = new StringBuilder();
		Reader input = new InputStreamReader(System.in);
		try
		{
			int test;
			while( (test = input.read()) != -1)
			{
				final char test_char = (char)test;
				switch(test_char)
				{
				case '\r':
				case '\n':
					// The length check skips empty lines, so a CRLF pair dispatches once: '\r'
					// sends the command and '\n' finds the builder already cleared.
					if(command_builder.length() > 0)
					{
						handleCommand(command_builder.toString());
						command_builder.setLength(0);  // clear for next command
					}
					break;

				default:
					command_builder.append(test_char);
					break;
				}
			}
		}
		catch (IOException e)
		{
			Debug.log.out("ExitWatcher.run() - unexpected exception.",e);
		}
	}

	protected void handleCommand(String command)
	{
		// Matching is exact and case-sensitive; System.exit(0) stops the whole process, not just
		// this thread.
		if(command.equals(_quit_command))
			System.exit(0);
		else if(command.equals("browsers"))
			listBrowsers();
		else if(command.startsWith("browser "))
			chooseBrowser(command);
		else
			System.out.println(TextFactory.getText("console.ExitWatcher.unrecognized", new Object[] { command } ));
	}

	private void listBrowsers()
	{
		final int numberBrowsers = BrowserConfigurationManager.getInstance().getNumberBrowsers();
		for (int browserNum = 0; browserNum < numberBrowsers; browserNum++) {
			final Browser browser = BrowserConfigurationManager.getInstance().getBrowser(browserNum);
			// Numbers are shown from 1, so index 0 appears as "1:", which chooseBrowser later maps
			// back.
			String browserDescription = (browserNum + 1) + ": " + browser.getDescription();
			// Compared by reference, so only the very object returned as the default is marked.
			if (browser == BrowserConfigurationManager.getInstance().getDefaultBrowser()) {
				browserDescription += " DEFAULT";
			}
			System.out.println(browserDescription);
		}
	}

	private void chooseBrowser(String command)
	{
		// The pattern accepts a single digit, so "browser 12" fails to match and gets the help
		// text.
		Pattern pattern = Pattern.compile("browser ([0-9])");
		Matcher matcher = pattern.matcher(command);
		if(!matcher.matches())
			System.out.println("I don't understand.\nType 'browsers' for a list of browsers.\nThen type 'browser N' where N is the number of the browser you want to use");
		else
		{
			int browserNum = Integer.parseInt(matcher.group(1));
			// Valid numbers run from 1 to the browser count, which also rejects "browser 0".
			if ((browserNum < 1)
					|| (browserNum > BrowserConfigurationManager.getInstance()
							.getNumberBrowsers())) {
				System.out.println("There is no browser #" + browserNum);
				return;
			}
			// Subtracting 1 turns the shown number back into an index, so "browser 1" selects
			// index 0.
			final Browser chosenBrowser = BrowserConfigurationManager
					.getInstance().getBrowser(browserNum - 1);
			BrowserConfigurationManager.getInstance().setDefaultBrowser(
					chosenBrowser);
			System.out.println(chosenBrowser.getDescription()
					+ " is now the default browser.");
		}
	}

	public final String _quit_command = TextFactory.getText("console.ExitWatcher.quit");
	private final String _app_name;

}
