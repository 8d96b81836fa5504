package com.aldelix.net.ssl;

import java.security.cert.X509Certificate;

/**
 * A certificate store of the operating system or of a browser, into which the program installs
 * the root certificate it records secure sites with.
 */
public interface SystemCertificateStore
{
	/**
	 * Declared to throw Exception, so callers must handle any failure type.
	 */
	public boolean containsCertificate(X509Certificate cert) throws Exception;

	public void addCertificate(X509Certificate cert) throws Exception;
}
