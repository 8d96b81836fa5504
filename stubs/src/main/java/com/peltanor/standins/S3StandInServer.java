/*
 * Stand-in for Amazon S3, where the headless controller stores and fetches test repositories,
 * results, reports and diagnostic logs; S3 can't be reached from here. A tiny HTTPS server on
 * 127.0.0.1 that keeps objects as files in a folder (FOLDER/<bucket>/<key, URL-encoded>, so that a
 * key may also be the start of other keys, as in S3): PUT stores an object
 * (answering with its MD5 as ETag, which the SDK checks), GET and HEAD serve it, GET of a bucket
 * lists its keys; the bucket's location (GET ?location, HEAD of the bucket), which the SDK asks
 * before its first upload, is us-east-1. The bucket is taken from the host name (<bucket>.s3.amazonaws.com) or else from
 * the first path segment. Requests are not authenticated. Its key and certificate (for
 * s3.amazonaws.com, *.s3.amazonaws.com, localhost and 127.0.0.1) are made once with the JDK's
 * keytool in FOLDER/s3-standin.p12 (password "changeit"); a client trusts it with
 * -Djavax.net.ssl.trustStore=FOLDER/s3-standin.p12.
 *
 * Usage: java -cp CP com.peltanor.standins.S3StandInServer FOLDER [PORT]   (PORT 443 by default)
 */
package com.peltanor.standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class S3StandInServer
{
	public static final String KEYSTORE_NAME = "s3-standin.p12";
	public static final String KEYSTORE_PASSWORD = "changeit";
	private static final String HOST_SUFFIX = ".s3.amazonaws.com";

	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("usage: S3StandInServer FOLDER [PORT]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
		S3StandInServer server = new S3StandInServer(new File(args[0]), port);
		System.out.println("S3 stand-in on https://127.0.0.1:" + server.getPort() + " storing into " + server._folder.getAbsolutePath());
	}

	/**
	 * starts serving at once; port 0 lets the system choose (see getPort()).
	 */
	public S3StandInServer(File folder, int port) throws Exception
	{
		this(folder, port, KEYSTORE_NAME, "s3.amazonaws.com", "dns:s3.amazonaws.com,dns:*.s3.amazonaws.com");
	}

	/**
	 * for a stand-in that serves more hosts on the same port: its own keystore in the folder, made
	 * for the given names (subject alternative names, localhost and 127.0.0.1 added).
	 */
	protected S3StandInServer(File folder, int port, String keystore_name, String common_name, String alternative_names) throws Exception
	{
		_folder = folder.getAbsoluteFile();
		_folder.mkdirs();
		_server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		_server.setHttpsConfigurator(new HttpsConfigurator(createSslContext(new File(_folder, keystore_name), common_name, alternative_names)));
		_server.createContext("/", this::handle);
		_server.setExecutor(Executors.newCachedThreadPool());
		_server.start();
	}

	public int getPort()
	{
		return _server.getAddress().getPort();
	}

	public File getFolder()
	{
		return _folder;
	}

	public void stop()
	{
		_server.stop(0);
	}

	private static SSLContext createSslContext(File keystore, String common_name, String alternative_names) throws Exception
	{
		if (!keystore.isFile())
		{
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "s3", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "3650", "-dname", "CN=" + common_name, "-ext", "SAN=" + alternative_names + ",dns:localhost,ip:127.0.0.1",
				"-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD)
				.redirectErrorStream(true).start();
			String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (process.waitFor() != 0)
			{
				throw new IOException("keytool failed: " + output);
			}
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore))
		{
			store.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, KEYSTORE_PASSWORD.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	protected void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String method = exchange.getRequestMethod();
			String host = exchange.getRequestHeaders().getFirst("Host");
			if (host != null && host.indexOf(':') > 0)
			{
				host = host.substring(0, host.indexOf(':'));
			}
			String path = URLDecoder.decode(exchange.getRequestURI().getRawPath().replace("+", "%2B"), "UTF-8");
			if (path.startsWith("/"))
			{
				path = path.substring(1);
			}
			String bucket;
			String key;
			if (host != null && host.endsWith(HOST_SUFFIX))
			{
				bucket = host.substring(0, host.length() - HOST_SUFFIX.length());
				key = path;
			}
			else
			{
				int slash = path.indexOf('/');
				bucket = slash < 0 ? path : path.substring(0, slash);
				key = slash < 0 ? "" : path.substring(slash + 1);
			}
			File bucket_folder = new File(_folder, bucket);
			File file = new File(bucket_folder, URLEncoder.encode(key, "UTF-8"));
			if (bucket.isEmpty() || !inside(_folder, bucket_folder) || (!key.isEmpty() && !inside(bucket_folder, file)))
			{
				error(exchange, 400, "InvalidRequest", path);
				return;
			}
			System.out.println("S3 stand-in: " + method + " " + bucket + "/" + key + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery()));
			String query = exchange.getRequestURI().getRawQuery();
			if (key.isEmpty() && method.equals("GET") && query != null && query.startsWith("location"))
			{
				send(exchange, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<LocationConstraint xmlns=\"http://s3.amazonaws.com/doc/2006-03-01/\"/>\n");
			}
			else if (key.isEmpty() && method.equals("GET"))
			{
				// Lists every key at once and ignores prefix, delimiter and max-keys, where S3
				// filters and pages the listing; a bucket with no folder lists empty here, where
				// S3 answers NoSuchBucket.
				list(exchange, bucket, bucket_folder);
			}
			else if (key.isEmpty() && method.equals("HEAD"))
			{
				exchange.getResponseHeaders().set("x-amz-bucket-region", "us-east-1");
				exchange.sendResponseHeaders(200, -1);
			}
			else if (method.equals("PUT") && !key.isEmpty())
			{
				// The first PUT makes the bucket here; S3 refuses a PUT into a bucket that does
				// not exist with NoSuchBucket.
				bucket_folder.mkdirs();
				File temp = new File(file.getPath() + ".part");
				try (InputStream in = exchange.getRequestBody())
				{
					Files.copy(in, temp.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				exchange.getResponseHeaders().set("ETag", "\"" + md5(file) + "\"");
				exchange.sendResponseHeaders(200, -1);
			}
			else if ((method.equals("GET") || method.equals("HEAD")) && !key.isEmpty())
			{
				if (!file.isFile())
				{
					error(exchange, 404, "NoSuchKey", key);
					return;
				}
				exchange.getResponseHeaders().set("ETag", "\"" + md5(file) + "\"");
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
				if (method.equals("HEAD"))
				{
					exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
					exchange.sendResponseHeaders(200, -1);
					return;
				}
				// Always sends the whole file: a Range header is ignored here, where S3 answers it
				// with 206 and only the bytes asked for.
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody())
				{
					Files.copy(file.toPath(), out);
				}
			}
			else
			{
				// DELETE also ends here with 405, while S3 removes the object.
				error(exchange, 405, "MethodNotAllowed", method);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			error(exchange, 500, "InternalError", String.valueOf(e));
		}
		finally
		{
			exchange.close();
		}
	}

	private void list(HttpExchange exchange, String bucket, File bucket_folder) throws IOException
	{
		List<String> keys = new ArrayList<String>();
		String[] names = bucket_folder.list();
		for (String name : names == null ? new String[0] : names)
		{
			if (!name.endsWith(".part"))
			{
				keys.add(URLDecoder.decode(name, "UTF-8"));
			}
		}
		Collections.sort(keys);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ListBucketResult><Name>").append(escape(bucket)).append("</Name>");
		for (String key : keys)
		{
			xml.append("<Contents><Key>").append(escape(key)).append("</Key><Size>").append(new File(bucket_folder, URLEncoder.encode(key, "UTF-8")).length()).append("</Size></Contents>");
		}
		xml.append("</ListBucketResult>\n");
		send(exchange, 200, xml.toString());
	}

	private static void error(HttpExchange exchange, int status, String code, String resource) throws IOException
	{
		send(exchange, status, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Resource>" + escape(resource) + "</Resource></Error>\n");
	}

	static void send(HttpExchange exchange, int status, String xml) throws IOException
	{
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml");
		if (exchange.getRequestMethod().equals("HEAD"))
		{
			exchange.sendResponseHeaders(status, -1);
			return;
		}
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private static boolean inside(File folder, File file) throws IOException
	{
		String base = folder.getCanonicalPath() + File.separator;
		return (file.getCanonicalPath() + File.separator).startsWith(base) && !file.getCanonicalPath().equals(folder.getCanonicalPath());
	}

	private static String md5(File file) throws Exception
	{
		MessageDigest digest = MessageDigest.getInstance("MD5");
		StringBuilder hex = new StringBuilder();
		for (byte b : digest.digest(Files.readAllBytes(file.toPath())))
		{
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private final File _folder;
	private final HttpsServer _server;
}
