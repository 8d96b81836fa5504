/*
 * Stand-in for the web portal that receives the headless controller's test results; the portal is
 * a separate server that can't be had here. A tiny HTTP server on 127.0.0.1 that stores the body of
 * every POST (the portal client's transport POSTs JSON to <return address>/<call name>, e.g.
 * .../newTestResult) as a numbered file in a folder (FOLDER/<number>_<call name>.json), answers
 * "true", and serves the bodies stored since it started back on GET as a JSON array, oldest first.
 *
 * Usage: java -cp CP com.peltanor.standins.PortalStandInServer FOLDER [PORT]   (PORT 8099 by default)
 * The controller's return address is then http://127.0.0.1:PORT/portal (any path works).
 */
package com.peltanor.standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class PortalStandInServer
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("usage: PortalStandInServer FOLDER [PORT]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8099;
		PortalStandInServer server = new PortalStandInServer(new File(args[0]), port);
		System.out.println("portal stand-in on http://127.0.0.1:" + server.getPort() + "/portal storing into " + server._folder.getAbsolutePath());
	}

	/**
	 * starts serving at once; port 0 lets the system choose (see getPort()).
	 */
	public PortalStandInServer(File folder, int port) throws IOException
	{
		_folder = folder.getAbsoluteFile();
		_folder.mkdirs();
		String[] names = _folder.list();
		for (String name : names == null ? new String[0] : names)
		{
			if (name.matches("[0-9]+_.*\\.json"))
			{
				_first = Math.max(_first, Integer.parseInt(name.substring(0, name.indexOf('_'))) + 1);
			}
		}
		_next = _first;
		_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.createContext("/", this::handle);
		_server.setExecutor(Executors.newCachedThreadPool());
		_server.start();
	}

	public int getPort()
	{
		return _server.getAddress().getPort();
	}

	public void stop()
	{
		_server.stop(0);
	}

	/**
	 * the bodies received so far, oldest first.
	 */
	public List<String> getReceived() throws IOException
	{
		List<String> bodies = new ArrayList<String>();
		for (File file : stored())
		{
			bodies.add(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
		return bodies;
	}

	private synchronized List<File> stored()
	{
		List<File> files = new ArrayList<File>();
		for (int i = _first; i < _next; i++)
		{
			final String prefix = i + "_";
			File[] found = _folder.listFiles((dir, name) -> name.startsWith(prefix) && name.endsWith(".json"));
			if (found != null && found.length == 1)
			{
				files.add(found[0]);
			}
		}
		return files;
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String method = exchange.getRequestMethod();
			if (method.equals("POST"))
			{
				String path = exchange.getRequestURI().getPath();
				String call = path.substring(path.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9_-]", "");
				byte[] body;
				try (InputStream in = exchange.getRequestBody())
				{
					body = in.readAllBytes();
				}
				File file;
				synchronized (this)
				{
					file = new File(_folder, (_next++) + "_" + (call.isEmpty() ? "call" : call) + ".json");
					Files.write(file.toPath(), body);
				}
				System.out.println("portal stand-in: " + path + " -> " + file.getName());
				send(exchange, 200, "true");
			}
			else if (method.equals("GET"))
			{
				StringBuilder json = new StringBuilder("[");
				for (File file : stored())
				{
					json.append(json.length() > 1 ? ",\n" : "\n").append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
				}
				send(exchange, 200, json.append("\n]\n").toString());
			}
			else
			{
				send(exchange, 405, "false");
			}
		}
		finally
		{
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String json) throws IOException
	{
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private final File _folder;
	private final HttpServer _server;
	/**
	 * numbers of the bodies stored by this run; a folder used before keeps its files.
	 */
	private int _first = 1;
	private int _next = 1;
}
