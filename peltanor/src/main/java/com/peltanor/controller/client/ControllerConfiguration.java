package com.peltanor.controller.client;

/**
 * The configuration the portal gives a headless controller (JSON body of POST /controller/config):
 * the cloud account keys used for engines and S3 uploads, the license to install and the address
 * of the portal the controller reports to.
 */
public class ControllerConfiguration
{
	/**
	 * No-argument constructor for binding from JSON; every field stays null until its setter is
	 * called.
	 */
	public ControllerConfiguration()
	{
	}

	public String getAccessKey()
	{
		return _access_key;
	}

	public void setAccessKey(String access_key)
	{
		_access_key = access_key;
	}

	public String getSecretKey()
	{
		return _secret_key;
	}

	public void setSecretKey(String secret_key)
	{
		_secret_key = secret_key;
	}

	/**
	 * the content of a license file; null when none is to be installed.
	 */
	public byte[] getLicense()
	{
		return _license;
	}

	/**
	 * The array is stored as given, so the caller and this object share it.
	 */
	public void setLicense(byte[] license)
	{
		_license = license;
	}

	/**
	 * the URL of the portal that receives the test results.
	 */
	public String getReturnAddress()
	{
		return _return_address;
	}

	public void setReturnAddress(String return_address)
	{
		_return_address = return_address;
	}

	private String _access_key;
	private String _secret_key;
	private byte[] _license;
	/**
	 * Read by Portal.createConnection as the URL to connect to.
	 */
	private String _return_address;
}
