package com.aldelix.browser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class for parsing and comparing version numbers (which consist of
 * 4 numbers separated by periods).
 */
public final class BrowserVersion
{
	public final long _major;
	public final long _minor;
	public final long _trivial;
	public final long _patch;
	
	
	/**
	 * Get version data from version string
	 * 
	 * @param version_string A version string (normally in the form "1.2.3.4")
	 * @return the {@link BrowserVersion} for the version string or null if not a valid version string
	 */
	public static BrowserVersion parse(String version_string)
	{
		final Matcher version_parser = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)\\.(\\d+)").matcher(version_string);
		try
		{
			if (!version_parser.find())
				return null;
			else
			{
				return new BrowserVersion(Long.parseLong(version_parser.group(1))
					, Long.parseLong(version_parser.group(2))
					, Long.parseLong(version_parser.group(3))
					, Long.parseLong(version_parser.group(4)));
			}
		}
		catch (final IllegalStateException ise)
		{
			// A null argument is not caught here and throws before the try block.
			return null;
		}
		catch (final IndexOutOfBoundsException ioobe)
		{
			return null;
		}
		catch (final NumberFormatException nfe)
		{
			// Reached when a component has too many digits to fit in a long.
			return null;
		}
	}//(parse)
	
	
	public BrowserVersion(long major, long minor, long trivial, long patch)
	{
		_major = major;
		_minor = minor;
		_trivial = trivial;
		_patch = patch;
	}//(constructor)
	
	
	/**
	 * Is this version equal to or newer than the given version.
	 * 
	 * @param rhs the version to compare to
	 * 
	 * @return true if version is at least the specified version
	 */
	public boolean atLeast(BrowserVersion rhs)
	{
		if (_major > rhs._major)
			return true;
		else if (_major < rhs._major)
			return false;
		else if (_minor > rhs._minor)
			return true;
		else if (_minor < rhs._minor)
			return false;
		else if (_trivial > rhs._trivial)
			return true;
		else if (_trivial < rhs._trivial)
			return false;
		else
			return _patch >= rhs._patch;
	}//(atLeast)
	
	
	@Override
	public String toString()
	{
		return _major + "." + _minor + "." + _trivial + "." + _patch;
	}//(toString)
}//class BrowserVersion
