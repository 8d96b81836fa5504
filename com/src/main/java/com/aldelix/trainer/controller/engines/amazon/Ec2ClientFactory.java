/*
 * Hands out one cached asynchronous EC2 client per account and a fresh S3 client on each request,
 * both built from the same client configuration. Cached clients sit in a weak map guarded by its
 * own lock. An entry is dropped when that account's properties change, and every entry is dropped
 * when the proxy settings change, so the next call builds a client with current settings. Every
 * cached EC2 client shares one thread pool created when the class loads.
 */
package com.aldelix.trainer.controller.engines.amazon;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.ec2.AmazonEC2Async;
import com.amazonaws.services.ec2.AmazonEC2AsyncClient;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.auth.FixedIdentity;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.proxy.InvalidProxyConfigurationException;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.ProxyConfigurationChangeListener;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.util.PropertyMapListener;
import com.dalvinia.util.threads.SimpleThreadFactory;
import com.dalvinia.util.threads.ThreadUtils;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A factory class for the Amazon EC2 and S3 clients, with maintenance of a 
 * single long-lived connection (client) per Amazon account and taking care of
 * proxy configuration.  The proxy settings of the application are read and
 * passed to the client configuration.
 */
public class Ec2ClientFactory {

	public static AmazonEC2Async getAsyncClient(final AmazonConfiguration account) {
		AmazonEC2AsyncClient client;
		// Lookup, creation and caching all happen under the map's lock, so two threads cannot
		// build clients for the same account at once.
		synchronized (CONNECTIONS) {
			client = CONNECTIONS.get(account);
			
			if (client == null) {
				BasicAWSCredentials credentials = new BasicAWSCredentials(account.getAccessKeyId(), account.getSecretKey());
				try {
					client = new AmazonEC2AsyncClient(credentials, getClientConfig(account), ASYNC_EXECUTOR_SERVICE);
				} catch (Error e) {
					Debug.log.out("Failure initializing EC2 support:", e);
					throw e;
				}
				// The endpoint is set before the client is cached, so callers never see an
				// unpointed client.
				client.setEndpoint(account.getRegion().getHostname());
				// One-shot listener: the first property change drops the cached client and
				// unregisters the listener. The next call then rebuilds the client with the
				// account's new values and registers a fresh listener.
				account.addPropertyMapListener(new PropertyMapListener() {
					@Override
					public void propertyChanged(String name) {
						propertiesChanged();
					}

					@Override
					public void propertiesChanged() {
						synchronized(CONNECTIONS) {
							CONNECTIONS.remove(account);
						}
						account.removePropertyMapListener(this); // once we have removed, no need to listen anymore
					}
										
				});
				CONNECTIONS.put(account, client);
			}
		}
		return client;
	}
	
	/**
	 * Builds a new S3 client on each call, with no caching or invalidation.
	 */
	public static AmazonS3 createNewS3Client(final AmazonConfiguration account) {
		AmazonS3Client client;
		try {
			final BasicAWSCredentials credentials = new BasicAWSCredentials(account.getAccessKeyId(), account.getSecretKey());
			client = new AmazonS3Client(credentials, getClientConfig(account));
		} catch (Error e) {
			Debug.log.out("Failure initializing EC2 support:", e);
			throw e;
		}
		client.setRegion(account.getRegion().getAWSRegion());
		return  client;
	}
	
	/**
	 * To bridge the low-level API differences, we query proxy information from
	 * our ProxyAddressFactory and use it when setting up the 
	 * ClientConfiguration.
	 */
	private static ClientConfiguration getClientConfig(AmazonConfiguration account) {
		final ClientConfiguration clientConfig = new ClientConfiguration();
		// SECURE is always true, so clients use HTTPS.
		clientConfig.setProtocol(SECURE? Protocol.HTTPS : Protocol.HTTP);
		clientConfig.setUseGzip(true);

		final iProxyAddressFactory proxyFactory = ProxyAddressFactoryFactory.createDefault();
		final String endpoint = account.getRegion().getHostname();
		// The proxy is looked up for an https URL of the region's EC2 endpoint.
		final String targetUrl = "https://"+ endpoint +'/';
		try {
			final String hostAndPort = proxyFactory.getProxyAddressAndPort(endpoint, targetUrl);
			
			// A null answer leaves the proxy fields unset, so the client connects directly.
			if (hostAndPort != null) {
				clientConfig.setProxyHost(HostHeaderParser.getHost(hostAndPort));
				clientConfig.setProxyPort(HostHeaderParser.getPort(hostAndPort, false));
			}
		} catch (Exception e) {
			// A failed lookup is only logged, and the client is built without a proxy host.
			Debug.log.out("Ec2ClientFactory - error in proxy lookup:", e);
		}
			
		// Proxy credentials are applied whether or not a proxy host was found.
		final FixedIdentity proxyId = proxyFactory.getProxyCredentials();
		if (proxyId != null) {
			clientConfig.setProxyUsername(proxyId.getUsername());
			clientConfig.setProxyPassword(proxyId.getPassword());
			clientConfig.setProxyDomain(proxyId.getDomain());
			clientConfig.setProxyWorkstation(proxyId.getWorkstation());
		}
		return clientConfig;
	}	

	/**
	 * Weak keys let an entry go once its account is otherwise unreachable. Every access locks on
	 * this map.
	 */
	static final Map<AmazonConfiguration, AmazonEC2AsyncClient> CONNECTIONS = new WeakHashMap<AmazonConfiguration, AmazonEC2AsyncClient>();
	private static final ExecutorService ASYNC_EXECUTOR_SERVICE;
	
	static {
		SimpleThreadFactory asyncThreadFactory = new SimpleThreadFactory();
		asyncThreadFactory.setThreadGroup(ThreadUtils.getWpiUtilsGroup());
		asyncThreadFactory.setThreadNamePrefix("ec2-");
		// One core thread stays alive, and any extra threads end after two minutes idle. Threads
		// are named with the ec2- prefix inside the utility thread group.
		ASYNC_EXECUTOR_SERVICE = new ThreadPoolExecutor(
				1, 					// corePoolSize (don't need many)
				8, 					// maximumPoolSize
				2, 	TimeUnit.MINUTES, 		// keepAliveTime, unit
				new LinkedBlockingQueue<Runnable>(),				// work queue
				asyncThreadFactory
			);	
		
		//
		// Setup a listener that drops the cached EC2 clients when proxy configuration changes,
		// so that they are recreated using new configurations.
		ProxyConfigurationManager.getInstance().addProxyConfigurationChangeListener(new ProxyConfigurationChangeListener() {
			@Override
			public void proxyConfigurationChanged(BrowserProxySettings newSettings)	throws InvalidProxyConfigurationException {
				synchronized(CONNECTIONS) {
					// Clearing under the lock drops every cached client at once. Clients already
					// returned to callers are not affected.
					CONNECTIONS.clear();
				}
			}
		});
	}

	private static final boolean SECURE = true;
}
