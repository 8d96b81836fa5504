package com.dalvinia.net.hostname;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Reads a hosts file ("address name [alias ...]" per line, '#' starting a comment) and builds a
 * resolver factory that answers its names with its addresses and passes every other name to a
 * default factory. Only literal addresses are read, so reading never queries the network.
 */
public class HostFileReader
{
	public HostFileReader(Reader source, TransferableResolverFactory default_factory)
	{
		if (source == null)
			throw new NullPointerException("source");
		if (default_factory == null)
			throw new NullPointerException("default factory");
		_source = source;
		_default_factory = default_factory;
	}


	/**
	 * Reads the whole source (which the caller closes).
	 *
	 * @return the default factory when the file names no host, otherwise a caching factory with
	 *         the hosts of the file as fixed entries
	 */
	public TransferableResolverFactory createFactory() throws IOException
	{
		Map<String, List<InetAddress>> hosts = new LinkedHashMap<String, List<InetAddress>>();
		// The source is wrapped only when it is not already buffered. The wrapper is never closed
		// here, so closing stays with the caller.
		BufferedReader reader = (_source instanceof BufferedReader) ? (BufferedReader) _source : new BufferedReader(_source);
		for (String line; (line = reader.readLine()) != null;)
		{
			// Everything from the first '#' is dropped, even a '#' inside a name.
			int comment = line.indexOf('#');
			if (comment >= 0)
				line = line.substring(0, comment);
			String[] fields = line.trim().split("\\s+");
			if (fields.length < 2)
				continue;
			// A line whose first field is not a literal address is skipped whole, including its
			// names.
			byte[] address = parseLiteralAddress(fields[0]);
			if (address == null)
				continue;
			for (int i = 1; i < fields.length; i++)
			{
				// Names are lower-cased so that they match the keys CachingResolver builds.
				String hostname = fields[i].toLowerCase();
				List<InetAddress> addresses = hosts.get(hostname);
				if (addresses == null)
				{
					addresses = new ArrayList<InetAddress>(2);
					hosts.put(hostname, addresses);
				}
				try
				{
					// getByAddress with a name attaches it without a lookup. A repeated name and
					// address pair is kept once, and different addresses add up in file order.
					InetAddress host_address = InetAddress.getByAddress(hostname, address);
					if (!addresses.contains(host_address))
						addresses.add(host_address);
				}
				catch (UnknownHostException x)
				{
					// Not reached: the address bytes were parsed from a valid literal.
				}
			}
		}
		// With no hosts, the default factory is returned as it is, without a caching layer.
		if (hosts.isEmpty())
			return _default_factory;
		Map<String, InetAddress[]> entries = new LinkedHashMap<String, InetAddress[]>(hosts.size() * 2);
		for (Map.Entry<String, List<InetAddress>> entry : hosts.entrySet())
			entries.put(entry.getKey(), entry.getValue().toArray(new InetAddress[entry.getValue().size()]));
		return new CachingHostnameResolverFactory(_default_factory, entries);
	}


	/**
	 * @return the bytes of an IPv4 or IPv6 literal, or null when the text is not one
	 */
	private static byte[] parseLiteralAddress(String text)
	{
		if (IPV4_LITERAL.matcher(text).matches())
		{
			String[] parts = text.split("\\.");
			byte[] address = new byte[4];
			for (int i = 0; i < 4; i++)
			{
				int value = Integer.parseInt(parts[i]);
				if (value > 255)
					return null;
				address[i] = (byte) value;
			}
			return address;
		}
		// Any text with a colon, made only of hex digits, dots and colons plus an optional zone,
		// gets here. InetAddress decides whether it is valid.
		if (IPV6_LITERAL.matcher(text).matches())
		{
			try
			{
				// In brackets the text must be an IPv6 literal, so it is parsed and never looked up.
				return InetAddress.getByName("[" + text + "]").getAddress();
			}
			catch (UnknownHostException x)
			{
				return null;
			}
		}
		return null;
	}


	/**
	 * Where the hosts file of this system is.
	 */
	public static final class HostsFileLocation
	{
		/**
		 * @return the hosts file of this system, or null when there is none readable
		 */
		public URL getSource()
		{
			File file;
			String system_root = System.getenv("SystemRoot");
			// Windows is recognised by the backslash separator together with SystemRoot being set.
			// Anywhere else /etc/hosts is used.
			if (File.separatorChar == '\\' && system_root != null)
				file = new File(system_root, "System32" + File.separator + "drivers" + File.separator + "etc" + File.separator + "hosts");
			else
				file = new File("/etc/hosts");
			// Null also when the path is a directory.
			if (!file.isFile() || !file.canRead())
				return null;
			try
			{
				return file.toURI().toURL();
			}
			catch (MalformedURLException x)
			{
				return null;
			}
		}
	}

	/**
	 * The hosts file of this system.
	 */
	public static final HostsFileLocation HOSTS_FILE = new HostsFileLocation();

	private static final Pattern IPV4_LITERAL = Pattern.compile("\\d{1,3}(?:\\.\\d{1,3}){3}");
	private static final Pattern IPV6_LITERAL = Pattern.compile("[0-9A-Fa-f:.]*:[0-9A-Fa-f:.]*(?:%[\\w.]+)?");

	private final Reader _source;
	private final TransferableResolverFactory _default_factory;
}
