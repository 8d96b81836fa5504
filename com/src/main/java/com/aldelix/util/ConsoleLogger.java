package com.aldelix.util;

/**
 * A logger that writes every entry to the console (standard output).
 */
public class ConsoleLogger extends BaseLogger
{
	public ConsoleLogger()
	{
	}

	@Override
	protected void write(String entry, boolean echo)
	{
		// Ignores echo; the lock keeps each entry whole against others locking System.out.
		synchronized (System.out)
		{
			System.out.print(entry);
			System.out.flush();
		}
	}

	@Override
	public String toString()
	{
		return "ConsoleLogger";
	}
}
