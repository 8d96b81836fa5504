package com.aldelix.net.ssl;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts every certificate. A load test must reach the servers under test whatever certificate
 * they show (self-signed ones included), and while recording the program stands between the
 * browser and the server, so certificates are not checked here.
 */
public class GullibleX509TrustManager implements X509TrustManager
{
	/**
	 * Returning without throwing accepts the chain; rejection would need a CertificateException.
	 */
	public void checkClientTrusted(X509Certificate[] chain, String auth_type)
	{
	}

	public void checkServerTrusted(X509Certificate[] chain, String auth_type)
	{
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		// An empty array rather than null, so no issuers are advertised.
		return new X509Certificate[0];
	}
}
