package com.dalvinia.net.http.proxy;

/**
 * Describes the user's active network connection:
 * 
 * -ID
 * -name
 * -proxy configuration
 * -connectivity
 * 
 */
public class RemoteNetworkDescription {
	
	/**
	 * Every field is final and set only here, so a description never changes after it is built.
	 */
	public RemoteNetworkDescription(String id, String name, String devname,
			String devtype, boolean proxy_is_global,
			boolean is_vpn) 
	{
		_id = id;
		_name = name;
		_devname = devname;
		_devtype = devtype;
		_proxy_is_global = proxy_is_global;
		_is_vpn = is_vpn;
	}

	public String getName(){ return _name;	}
	/** Returns an operating system specific device name */
	public String getDeviceName(){ return _devname; 	}
	/** Returns an operating system specific device class */
	public String getDeviceType(){ return _devtype;	}
	/** Returns an operating system specific network ID */
	public String getID(){ return _id; }
	/**
	 * Whether the proxy configuration applies to all networks instead of only this one.
	 */
	public boolean isProxyGlobal() { return _proxy_is_global; }
	public boolean isVpn() {	return _is_vpn; }

	
	private final String _id;
	private final String _name;
	private final String _devname;
	private final String _devtype;
	private final boolean _proxy_is_global;
	private final boolean _is_vpn;
	
	
	
}
