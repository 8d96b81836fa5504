/*
 * Starts one WebServiceHub for the whole class on two free ports, with its data folder and log
 * under a temp folder, and sends the JVM's https traffic through a tunnel to a local S3 server
 * whose keystore the default socket factory now trusts. Tests drive the REST API through the get
 * and post helpers, each user with its own cookie-keeping HttpClient, so a login by
 * session?username holds for that client's later calls. Job tests poll status endpoints and the
 * controller singleton in timed loops, while a daemon thread collects server-sent event lines into
 * a synchronized list that reportUrl scans. Every helper URL uses _port, so startController must
 * run first; stop undoes the JVM-wide proxy and TLS settings, and the @After method clears the
 * security configuration between tests.
 */
package com.peltanor.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.FileAndConsoleLogger;
import com.dalvinia.testsupport.LocalSite;
import com.dalvinia.testsupport.TunnelProxy;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.peltanor.controller.client.SecurityConfiguration;
import com.peltanor.standins.PortalStandInServer;
import com.peltanor.standins.S3StandInServer;
import com.peltanor.wptwebservice.WebServiceHub;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The headless controller's REST service as the launcher starts it (WebServiceHub with the
 * controller and the UI folder), used by a client that keeps its session, with the S3 and portal
 * stand-ins of stubs/ on loopback. The code's S3 calls go to the real S3 host names; here they
 * reach the S3 stand-in through a local CONNECT tunnel set as the JVM's https proxy.
 */
public class HeadlessControllerJobTest
{
	/**
	 * Shared by all tests to parse response bodies and event data lines.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Matches S3Path.DEFAULT_BUCKET; s3Object finds uploads under this folder only while the
	 * peltanor.portal.bucket property is unset.
	 */
	private static final String BUCKET = "peltanor-portal";

	/**
	 * Root of the s3, portal and data folders and of controller.log.
	 */
	private static File _temp;
	private static S3StandInServer _s3;
	private static PortalStandInServer _portal;
	private static TunnelProxy _proxy;
	private static LocalSite _site;
	private static int _port;
	/**
	 * The HTTPS connector's port, the redirect target once requireSSL is set.
	 */
	private static int _secure_port;
	/**
	 * Saved because the default setters change every HttpsURLConnection in the JVM, not just this
	 * test's; stop puts both back.
	 */
	private static SSLSocketFactory _saved_factory;
	private static HostnameVerifier _saved_verifier;

	@BeforeClass
	public static void startController() throws Exception
	{
		_temp = Files.createTempDirectory("hc-job").toFile();
		// Port 0 lets the server pick a free port, which the proxy and the config call then read
		// from getPort.
		_s3 = new S3StandInServer(new File(_temp, "s3"), 0);
		_portal = new PortalStandInServer(new File(_temp, "portal"), 0);
		// Built with only the S3 server's port, so every tunnelled connection ends there whatever
		// host the CONNECT request names.
		_proxy = new TunnelProxy(_s3.getPort());
		_site = new LocalSite("/one.html", "/two.html");

		// the code's S3 calls: the SDK trusts the stand-in's certificate by its own setting, the
		// repository download by the default https socket factory
		System.setProperty("https.proxyHost", "127.0.0.1");
		// The https proxy settings reach the tunnel only for https URLs; the tests' own calls use
		// plain http to the controller.
		System.setProperty("https.proxyPort", Integer.toString(_proxy.getPort()));
		System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
		_saved_factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		_saved_verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		// The trust manager is built from the S3 server's keystore alone, so default https
		// connections trust only its certificate until stop restores the saved factory.
		HttpsURLConnection.setDefaultSSLSocketFactory(trusting(new File(_s3.getFolder(), S3StandInServer.KEYSTORE_NAME)).getSocketFactory());

		// Each probe socket is closed before returning, leaving the port free for the hub to bind.
		_port = freePort();
		_secure_port = freePort();
		SystemProperties settings = SystemProperties.getInstance();
		// WebServiceHub.start reads these settings, so they must be put before it runs.
		settings.put("WebControllerUiPort", Integer.toString(_port));
		settings.put("WebControllerUiSecurePort", Integer.toString(_secure_port));
		settings.put("HeadlessControllerDataFolder", new File(_temp, "data").getPath());

		// as HeadlessControllerLauncher.run() does
		Debug.setLogger(new FileAndConsoleLogger(new File(_temp, "controller.log"), false));
		WebServiceHub.start(false, false, true, new File(settings.getHeadlessControllerUIFolder()));
		// Confirms the hub listens on the configured port that every helper URL is built from.
		assertEquals(_port, WebServiceHub.getInstance().getPort());
	}

	@AfterClass
	public static void stop() throws Exception
	{
		System.clearProperty("https.proxyHost");
		System.clearProperty("https.proxyPort");
		System.clearProperty("com.amazonaws.sdk.disableCertChecking");
		HttpsURLConnection.setDefaultSSLSocketFactory(_saved_factory);
		HttpsURLConnection.setDefaultHostnameVerifier(_saved_verifier);
		_site.close();
		_proxy.close();
		_portal.stop();
		_s3.stop();
	}

	@After
	public void unconfigureSecurity()
	{
		// Without this, the security test's user list and requireSSL would stay in force, so later
		// logins as other users would be refused or redirected to HTTPS.
		SecurityConfiguration.setInstance(null);
	}

	/**
	 * log in, configure, create a repository of two local pages, run a short load test from it
	 * (one page gone by then), follow its status and events to the end; a second run meanwhile is
	 * refused and leaves the test's problem report; the results, report and log reach the S3
	 * stand-in and the test results the portal stand-in; a cancelled subscription is gone.
	 */
	@Test(timeout = 240000)
	public void runsALoadTestFromACreatedRepository() throws Exception
	{
		HttpClient client = newClient();
		// The login's session cookie is kept by this client's CookieManager for all later calls.
		assertEquals("true", post(client, "session?username=portal", null).body());
		assertEquals("true", post(client, "config", "{\"accessKey\":\"AK\",\"secretKey\":\"SK\",\"returnAddress\":\"http://127.0.0.1:" + _portal.getPort() + "/portal\"}").body());

		// nanoTime keeps the name unique per run; the finally block deletes a file of this name in
		// the working directory.
		String repository_name = "hc-job-" + System.nanoTime() + ".wpt";
		File created = new File(repository_name);
		try
		{
			// The body is the id of the asynchronous creation job polled below.
			String job = post(client, "repository/create", "{\"orgId\":7,\"repositoryName\":\"" + repository_name + "\",\"testName\":\"short\",\"urls\":[\""
				+ _site.url("/one.html") + "\",\"" + _site.url("/two.html") + "\"],\"performanceGoal\":2000,\"maxVUs\":4,\"testDuration\":20000}").body();
			JsonNode creation = null;
			// Polls every 200 ms for up to 60 s; on timeout the loop just ends and the assertion
			// below shows the last status.
			for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200))
			{
				creation = JSON.readTree(get(client, "repository/create/status/" + job).body());
				if (creation.get("complete").asBoolean())
					break;
			}
			assertTrue("repository creation: " + creation, creation.get("success").asBoolean());
			// Per S3Path.toSourceRepository the key is 7/repositories/<name>, the org id 7 coming
			// from the request above.
			File source = s3Object("7/repositories/" + repository_name);
			assertTrue(source.isFile() && source.length() > 0);

			// Removed after creation, so the repository still requests both pages but the run gets
			// errors for this one.
			_site.remove("/two.html");

			String subscription = post(client, "events/subscribe", null).body();
			assertEquals(200, post(client, "events/types/" + subscription + "?event=ControllerStatus&event=LoadtestStatus&event=SummaryMetrics", null).statusCode());
			List<String> events = Collections.synchronizedList(new ArrayList<String>());
			// Listening starts before the run so the first states, such as LOADING_REPO, are
			// captured.
			Thread listener = listen(client, "events/listen/" + subscription, events);

			// testConfigId 42 is what the portal's received result must carry at the end.
			assertEquals("true", post(client, "testconfig/run", "{\"orgId\":7,\"testConfigId\":42,\"temporaryKey\":\"tk\",\"repositoryName\":\"" + repository_name + "\"}").body());

			boolean started = false;
			boolean ran = false;
			boolean errors_seen = false;
			String report_url = null;
			for (long end = System.currentTimeMillis() + 180000; System.currentTimeMillis() < end; Thread.sleep(300))
			{
				String state = HeadlessController.getInstance().getStatus().getState().name();
				// Also counting STARTING_TEST lets the loop end on IDLE even if a RUNNING_TEST
				// poll was missed.
				started |= state.equals("STARTING_TEST") || state.equals("RUNNING_TEST");
				if (state.equals("RUNNING_TEST"))
				{
					// Tried once, on the first poll that sees RUNNING_TEST; a second run while one
					// is running must answer "false".
					if (!ran)
						assertEquals("false", post(client, "testconfig/run", "{\"orgId\":7,\"testConfigId\":43,\"repositoryName\":\"" + repository_name + "\"}").body());
					ran = true;
					assertEquals("2", get(client, "metrics/summarySetId").body());
					for (JsonNode error : JSON.readTree(get(client, "errors").body()))
					{
						// Any error whose urltext ends with the removed page counts.
						errors_seen |= error.get("urltext").asText().endsWith("/two.html");
					}
				}
				// Rescanned each poll; the list only grows, so once found the address stays found.
				report_url = reportUrl(events);
				if (started && state.equals("IDLE"))
					break;
			}
			// A short grace period, since the final status event can arrive after the state reads
			// IDLE.
			for (long end = System.currentTimeMillis() + 5000; report_url == null && System.currentTimeMillis() < end; Thread.sleep(100))
			{
				report_url = reportUrl(events);
			}
			assertTrue("the test ran; problems: " + get(client, "problems").body(), ran);
			assertTrue("errors of the removed page", errors_seen);
			assertNotNull("the report's address in the status events " + events, report_url);
			assertEquals(200, post(client, "events/cancel/" + subscription, "{}").statusCode());
			// Waits up to 10 s for the server to close the stream after the cancel; the result is
			// not asserted.
			listener.join(10000);
			assertEquals("the cancelled subscription is unknown", 400, post(client, "events/types/" + subscription + "?event=Ping", null).statusCode());

			// Status values appear inside the data lines as "state":"<name>".
			String all = String.join("\n", events);
			for (String state : new String[] { "LOADING_REPO", "STARTING_TEST", "RUNNING_TEST", "UPLOADING_RESULTS" })
			{
				assertTrue(state, all.contains("\"state\":\"" + state + "\""));
			}
			assertTrue(all.contains("event: LoadtestStatus"));
			assertTrue(all.contains("event: SummaryMetrics"));

			JsonNode problems = JSON.readTree(get(client, "problems").body());
			assertEquals(problems.toString(), 0, problems.get("number-of-problems").asInt());

			String report_key = report_url.substring(report_url.indexOf(".s3.amazonaws.com/") + ".s3.amazonaws.com/".length());
			assertTrue(report_key, s3Object(report_key).length() > 0);
			// Strips "_report/index.html" and adds ".wpt", undoing S3Path.toReportDirectory:
			// 7/42/results/x_report/index.html becomes 7/42/results/x.wpt, assuming the saved
			// repository's extension was .wpt.
			String result_key = report_key.substring(0, report_key.length() - "_report/index.html".length()) + ".wpt";
			assertTrue(result_key, s3Object(result_key).length() > 0);
			List<String> repositories = new ArrayList<String>();
			JSON.readTree(get(client, "repositories").body()).forEach(name -> repositories.add(name.asText()));
			assertTrue(repositories.contains(repository_name));

			List<String> results = _portal.getReceived();
			// The last body received holds the final state of the run.
			JsonNode last = JSON.readTree(results.get(results.size() - 1));
			assertEquals(42, last.get("testConfigId").asLong());
			assertEquals(report_url, last.get("reportUrl").asText());
			assertTrue(last.get("repositoryUrl").asText().endsWith("/" + result_key));
		}
		finally
		{
			// Runs even when an assertion fails, so the repository file does not outlive the test.
			created.delete();
		}
	}

	/**
	 * a run of a repository that is not in S3: the failed download is reported (the problems are
	 * committed) and the controller is idle again, free to terminate.
	 */
	@Test(timeout = 60000)
	public void reportsARepositoryThatCannotBeDownloaded() throws Exception
	{
		HttpClient client = newClient();
		post(client, "session?username=portal", null);
		assertEquals("true", post(client, "config", "{\"accessKey\":\"AK\",\"secretKey\":\"SK\",\"returnAddress\":\"http://127.0.0.1:" + _portal.getPort() + "/portal\"}").body());
		// The run is accepted even though the repository is missing; the download fails
		// afterwards, off the request thread.
		assertEquals("true", post(client, "testconfig/run", "{\"orgId\":8,\"testConfigId\":44,\"repositoryName\":\"missing.wpt\"}").body());
		JsonNode problems = null;
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200))
		{
			problems = JSON.readTree(get(client, "problems").body());
			// Waits for both the committed problems and the IDLE state, since either can come
			// first.
			if (problems.get("last-completed-timestamp").asLong() > 0 && HeadlessController.getInstance().getStatus().getState().name().equals("IDLE"))
				break;
		}
		assertTrue("the problems were committed: " + problems, problems.get("last-completed-timestamp").asLong() > 0);
		// Exactly one problem is expected: the failed download.
		assertEquals(1, problems.get("number-of-problems").asInt());
		assertEquals("IDLE", HeadlessController.getInstance().getStatus().getState().name());
		assertTrue(IdleControllerTerminator.getInstance().allowTermination());
	}

	/**
	 * calls without a logged-in user are refused; run and create refuse until the controller is
	 * configured; unknown jobs, subscriptions and event types are answered as such.
	 */
	@Test
	public void refusesCallsBeforeLoginAndBeforeConfiguration() throws Exception
	{
		// Clears any configuration left by earlier tests, so run and create meet an uninitialized
		// controller.
		HeadlessController.getInstance().resetForTesting();
		HttpClient client = newClient();
		assertEquals(200, get(client, "ping").statusCode());
		assertTrue(get(client, "metadata").body().contains("\"version\""));
		// Without a login there are no roles, yet the call itself is allowed.
		assertEquals("[]", get(client, "security/roles").body());
		for (String path : new String[] { "repositories", "profiles", "loadtest/status", "problems", "errors", "testconfig" })
		{
			assertEquals(path, 403, get(client, path).statusCode());
		}
		assertEquals(403, post(client, "config", "{}").statusCode());
		assertEquals(403, post(client, "testconfig/run", "{\"repositoryName\":\"x.wpt\"}").statusCode());
		assertEquals(403, post(client, "events/subscribe", null).statusCode());

		// A session request without a username is refused.
		assertEquals("false", post(client, "session", null).body());
		assertEquals("true", post(client, "session?username=someone", null).body());
		assertEquals("someone", get(client, "session").body());
		assertEquals("false", post(client, "testconfig/run", "{\"orgId\":1,\"testConfigId\":2,\"repositoryName\":\"x.wpt\"}").body());
		HttpResponse<String> create = post(client, "repository/create", "{\"repositoryName\":\"x.wpt\",\"urls\":[]}");
		assertEquals(400, create.statusCode());
		assertEquals("The controller has not been initialized", create.body());

		// An unknown job id is reported as finished and unsuccessful rather than as an HTTP error.
		JsonNode unknown = JSON.readTree(get(client, "repository/create/status/nope").body());
		assertFalse(unknown.get("success").asBoolean());
		assertTrue(unknown.get("complete").asBoolean());
		assertEquals(400, post(client, "events/types/nope?event=Ping", null).statusCode());
		String subscription = post(client, "events/subscribe", null).body();
		HttpResponse<String> bad_type = post(client, "events/types/" + subscription + "?event=Nope", null);
		assertEquals(400, bad_type.statusCode());
		assertEquals("event type Nope does not exist.", bad_type.body());
		// Unlike events/types, cancelling an unknown subscription answers "false" with a normal
		// status.
		assertEquals("false", post(client, "events/cancel/nope", "{}").body());
		// Stopping with no test running gives a server error.
		assertEquals(500, post(client, "loadtest/stop", null).statusCode());
	}

	/**
	 * unconfigured, any named user is user and admin; a security configuration names the users
	 * and their roles, and with requireSSL plain requests are sent to the HTTPS connector, whose
	 * key the controller makes itself.
	 */
	@Test
	public void securityConfigurationDecidesUsersRolesAndScheme() throws Exception
	{
		HttpClient admin = newClient();
		post(admin, "session?username=admin1", null);
		// An unconfigured controller gives any named user both roles, in this order.
		assertEquals("[\"user\",\"admin\"]", get(admin, "security/roles").body());
		assertEquals("true", post(admin, "security", "{\"requireSSL\":false,\"users\":{\"admin1\":[\"user\",\"admin\"],\"viewer\":[\"user\"]}}").body());

		HttpClient stranger = newClient();
		// A user missing from the configured list cannot log in, so the next call is refused.
		assertEquals("false", post(stranger, "session?username=stranger", null).body());
		assertEquals(403, get(stranger, "loadtest/status").statusCode());

		HttpClient viewer = newClient();
		assertEquals("true", post(viewer, "session?username=viewer", null).body());
		assertEquals("[\"user\"]", get(viewer, "security/roles").body());
		assertEquals(200, get(viewer, "loadtest/status").statusCode());
		// viewer lacks the admin role, so changing the security configuration is refused.
		assertEquals(403, post(viewer, "security", "{\"users\":{\"viewer\":[\"user\",\"admin\"]}}").statusCode());

		assertEquals("true", post(admin, "security", "{\"requireSSL\":true,\"users\":{\"admin1\":[\"user\",\"admin\"]}}").body());
		HttpURLConnection plain = (HttpURLConnection) new URL("http://127.0.0.1:" + _port + "/controller/ping").openConnection();
		// Redirects are not followed, so the 302 and its Location can be checked.
		plain.setInstanceFollowRedirects(false);
		assertEquals(302, plain.getResponseCode());
		// Same host and path, with the scheme and port switched to the HTTPS connector.
		assertEquals("https://127.0.0.1:" + _secure_port + "/controller/ping", plain.getHeaderField("Location"));

		HttpsURLConnection secure = (HttpsURLConnection) new URL("https://127.0.0.1:" + _secure_port + "/controller/ping").openConnection();
		// AnyServer and the hostname verifier apply to this one connection only, leaving the JVM
		// default that trusts the S3 keystore unchanged.
		SSLContext any_server = SSLContext.getInstance("TLS");
		any_server.init(null, new TrustManager[] { new AnyServer() }, null);
		secure.setSSLSocketFactory(any_server.getSocketFactory());
		secure.setHostnameVerifier((host, session) -> true);
		assertEquals(200, secure.getResponseCode());
		try (InputStream in = secure.getInputStream())
		{
			assertEquals("{\"response\":\"pong\"}", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/**
	 * Returns the reportUrl of the first status data line whose progress label is Complete, or
	 * null if none has arrived yet.
	 */
	private static String reportUrl(List<String> events)
	{
		// Iterating a synchronizedList needs its own lock, or the reader thread could add lines
		// mid-iteration.
		synchronized (events)
		{
			for (String line : events)
			{
				// Server-sent event data lines start with "data: "; a status object begins with
				// its state field.
				if (line.startsWith("data: {\"state\"") && line.contains("\"testProgressLabel\":\"Complete\""))
				{
					try
					{
						return JSON.readTree(line.substring("data: ".length())).get("reportUrl").asText();
					}
					catch (IOException e)
					{
						// A Complete line that does not parse fails the test instead of looking
						// like a missing report.
						throw new AssertionError(line, e);
					}
				}
			}
		}
		return null;
	}

	private static File s3Object(String key) throws IOException
	{
		// The key is URL-encoded into one file name: 7/repositories/a.wpt becomes the file
		// 7%2Frepositories%2Fa.wpt in the bucket folder.
		return new File(new File(_s3.getFolder(), BUCKET), URLEncoder.encode(key, "UTF-8"));
	}

	private static HttpClient newClient()
	{
		// A fresh CookieManager per client keeps each user's session cookie apart.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).connectTimeout(Duration.ofSeconds(10)).build();
	}

	private static HttpResponse<String> get(HttpClient client, String path) throws Exception
	{
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + _port + "/controller/" + path)).timeout(Duration.ofSeconds(30)).GET().build();
		return client.send(request, HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> post(HttpClient client, String path, String json) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + _port + "/controller/" + path)).timeout(Duration.ofSeconds(30));
		// A null json sends an empty POST without a Content-Type header.
		if (json == null)
		{
			request.POST(HttpRequest.BodyPublishers.noBody());
		}
		else
		{
			request.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * reads the server-sent event stream into lines until the server closes it.
	 */
	private static Thread listen(HttpClient client, String path, List<String> lines) throws Exception
	{
		HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + _port + "/controller/" + path)).GET().build();
		// With a line-stream body handler, send returns once the headers arrive and the body is
		// read lazily.
		HttpResponse<Stream<String>> response = client.send(request, HttpResponse.BodyHandlers.ofLines());
		assertEquals(200, response.statusCode());
		// forEach ends when the server closes the stream; as a daemon, the thread cannot keep the
		// JVM alive.
		Thread reader = new Thread(() -> response.body().forEach(lines::add), "sse-reader");
		reader.setDaemon(true);
		reader.start();
		return reader;
	}

	private static int freePort() throws IOException
	{
		// Binds to loopback with port 0 so the system picks a free port.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return socket.getLocalPort();
		}
	}

	private static SSLContext trusting(File keystore) throws Exception
	{
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore))
		{
			// The keystore is PKCS12, opened with the S3 server's published password.
			store.load(in, S3StandInServer.KEYSTORE_PASSWORD.toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext context = SSLContext.getInstance("TLS");
		// No key managers are given, so this context presents no client certificate.
		context.init(null, trust.getTrustManagers(), null);
		return context;
	}

	/**
	 * Accepts every certificate chain, so the HTTPS connector's self-made key passes without a
	 * trust store.
	 */
	private static class AnyServer implements X509TrustManager
	{
		public void checkClientTrusted(X509Certificate[] chain, String auth_type)
		{
		}

		public void checkServerTrusted(X509Certificate[] chain, String auth_type)
		{
		}

		public X509Certificate[] getAcceptedIssuers()
		{
			return new X509Certificate[0];
		}
	}
}
